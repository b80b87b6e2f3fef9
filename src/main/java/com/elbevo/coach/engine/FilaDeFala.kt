package com.elbevo.coach.engine

/**
 * Fila **limitada e priorizável** de frases a falar.
 *
 * Quatro regras:
 *  1. teto: no máximo [maximo] itens; acima disso sai a primeira não-prioritária (ou, se todas
 *     forem prioritárias, a primeira da fila).
 *  2. frase velha não se fala: ao tirar da fila, as que já expiraram são deitadas fora.
 *  3. a que fala primeiro é a mais urgente, não a que entrou primeiro: uma prioritária passa à
 *     frente das não-prioritárias.
 *  4. dentro da MESMA chave, a mais nova substitui a antiga.
 */
class FilaDeFala(private val maximo: Int = 12) {

    private val itens = ArrayDeque<FraseEnfileirada>()

    /** Frases deitadas fora por já não valerem quando chegou a vez delas. */
    var deitadasForaPorIdade = 0
        private set
    /** Frases deitadas fora por a fila ter passado do teto. */
    var deitadasForaPorTecto = 0
        private set
    /** Frases substituídas por uma mais recente com a mesma chave. */
    var substituidasPorMaisRecente = 0
        private set

    val tamanho: Int get() = itens.size

    fun limpar() = itens.clear()

    /** Duração total do que está enfileirado. */
    fun duracaoTotalMs(): Long = itens.sumOf { it.duracaoMs }

    fun enfileirar(frase: FraseEnfileirada) {
        // 1) substitui a do mesmo tipo
        if (frase.chave != null) {
            // Count before removing, so the counter grows by every queued phrase with this key,
            // not just by one.
            val removidas = itens.count { it.chave == frase.chave }
            if (removidas > 0) {
                itens.removeAll { it.chave == frase.chave }
                substituidasPorMaisRecente += removidas
            }
        }

        // 2) prioritária fura a fila das não-prioritárias (mas não as outras prioritárias)
        val primeiraNaoPriori = itens.indexOfFirst { !it.prioritaria }
        // Inserting before the first non-priority phrase keeps priority phrases in arrival order
        // among themselves. With no non-priority phrase queued, it simply goes last.
        if (frase.prioritaria && primeiraNaoPriori >= 0) {
            itens.add(primeiraNaoPriori, frase)
        } else {
            itens.addLast(frase)
        }

        // 3) teto: sai por ordem das não-prioritárias; se tudo for prioritário, sai a mais antiga
        while (itens.size > maximo) {
            // A new non-priority phrase can be the one dropped. With maximo 2 and two priority
            // phrases queued, it is the only non-priority phrase, so it leaves at once.
            val idx = itens.indexOfFirst { !it.prioritaria }.takeIf { it >= 0 } ?: 0
            itens.removeAt(idx)
            deitadasForaPorTecto++
        }
    }

    /** Próxima frase que ainda faz sentido neste instante, ou `null` se não houver nenhuma. */
    fun proximaQueAindaValha(agoraMs: Long): FraseEnfileirada? {
        // Expired phrases are consumed and counted, not kept. An empty or all-expired queue yields
        // null.
        while (itens.isNotEmpty()) {
            val f = itens.removeFirst()
            if (!f.velhaEm(agoraMs)) return f
            deitadasForaPorIdade++
        }
        return null
    }
}
