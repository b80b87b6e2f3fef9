package com.elbevo.coach.presentation.detail

import com.elbevo.coach.data.remote.RankingPhase
import kotlin.math.pow
import kotlin.random.Random

/** Os `contam` melhores resultados: menor lugar, depois mais voltas, depois menor tempo. */
private fun queContam(r: List<Lugar>, contam: Int): List<Lugar> =
    r.sortedWith(compareBy<Lugar> { it.lugar }
        .thenByDescending { it.voltas ?: -1 }
        .thenBy { it.tempo ?: Double.MAX_VALUE }).take(contam)

private fun pontos(r: List<Lugar>, contam: Int) = queContam(r, contam).sumOf { it.lugar }

/** Compara duas corridas por voltas (mais é melhor) e depois por tempo; `null` se faltar algum dado. */
private fun corrida(a: Lugar, b: Lugar): Int? {
    val va = a.voltas ?: return null
    val vb = b.voltas ?: return null
    val ta = a.tempo ?: return null
    val tb = b.tempo ?: return null
    return if (va != vb) vb.compareTo(va) else ta.compareTo(tb)
}

/**
 * Quem fica MELHOR classificado, entre `a` e `b`?  Devolve < 0 quando `a` leva
 * vantagem. Critérios por ordem:
 *   1. soma dos lugares que contam (menos pontos é melhor);
 *   2. o melhor lugar (lugar mais baixo);
 *   3. voltas e tempo desse melhor resultado;
 *   4. o mesmo para o segundo melhor resultado.
 */
fun comparaFinais(a: List<Lugar>, b: List<Lugar>, contam: Int): Int {
    val ca = queContam(a, contam)
    val cb = queContam(b, contam)
    val pa = ca.sumOf { it.lugar }
    val pb = cb.sumOf { it.lugar }
    if (pa != pb) return pa.compareTo(pb)
    if (ca.isEmpty() || cb.isEmpty()) return 0
    if (ca[0].lugar != cb[0].lugar) return ca[0].lugar.compareTo(cb[0].lugar)
    // A missing lap count or time ends the comparison as a tie.
    val ct = corrida(ca[0], cb[0]) ?: return 0
    if (ct != 0) return ct
    if (ca.size >= 2 && cb.size >= 2) return corrida(ca[1], cb[1]) ?: 0
    return 0
}

/**
 * A regra prevista para a fase, a partir do que a folha declara nas mangas:
 * quantas se fazem e, pelo máximo de mangas marcadas `counted` num piloto,
 * quantas contam. Com menos de 3 mangas ou detalhes incompletos, assume-se que
 * contam todas menos uma.
 */
fun regraProvavel(fase: RankingPhase): RegraDasFinais {
    val feitas = mangasDaFase(fase).size
    if (feitas < 3 || !fase.rows.all { it.heatDetails.size >= feitas }) {
        // For example, 2 heats run gives 3 heats in total, with 2 counting.
        val c = maxOf(3, feitas)
        return RegraDasFinais(c, c - 1)
    }
    val contam = fase.rows
        .maxOfOrNull { row -> row.heatDetails.count { it.counted } }
        ?: feitas
    // If no row marks any heat `counted`, the maximum is 0 and is raised to 1.
    return RegraDasFinais(feitas, contam.coerceIn(1, feitas))
}

/**
 * Prevê a classificação final de cada grupo: as mangas já feitas contam como
 * estão e as que faltam são sorteadas [amostras] vezes (Monte Carlo), ponderadas
 * pela força de cada piloto.
 */
fun preverFinais(fase: RankingPhase, regra: RegraDasFinais, feitas: Int, amostras: Int = 4_000): List<PrevisaoDoGrupo> {
    val mangas = mangasDaFase(fase).take(feitas.coerceAtLeast(0))
    val jogados = mangas.map { m -> resultadoDaManga(fase, m) }
    val grupos = gruposDaFase(fase)
    val contam = regra.contam.coerceIn(1, regra.total)
    val futuras = (regra.total - mangas.size).coerceAtLeast(0)
    return grupos.mapIndexed { gi, grupo ->
        val n = grupo.size
        val atuais = grupo.map { row ->
            jogados.map { r ->
                r.flatMap { it.linhas }.find { it.piloto == row.driver }?.posicao
            }
        }
        // Resultado de cada manga já feita, por piloto; quem falta fica atrás de todos.
        val feitos = grupo.map { row ->
            jogados.map { r ->
                val l = r.flatMap { it.linhas }.find { it.piloto == row.driver }
                // Missing from a run heat counts as place n+1, behind everyone in the group.
                if (l == null) Lugar(n + 1)
                else Lugar(l.posicao, l.voltas.trim().toIntOrNull(), segundos(l.tempo))
            }
        }
        // Current standings count at most as many results as heats run, and at least one. With no
        // heats run all lists are empty, every sum is 0 and everyone ties.
        val juntar = minOf(contam, mangas.size).coerceAtLeast(1)
        val comeco = IntArray(n)
        feitos.indices.sortedWith { a, b ->
            comparaFinais(feitos[a], feitos[b], juntar)
        }.forEachIndexed { i, idx -> comeco[idx] = i + 1 }
        // O intervalo "se ficar" só se calcula quando falta exatamente uma manga.
        val se = if (futuras == 1) {
            feitos.indices.map { me ->
                (1..n).map { pos -> intervaloSeFicar(feitos, me, pos, contam) }
            }
        } else List(n) { emptyList<Desfecho>() }
        // Força de cada piloto: inverso do quadrado do lugar médio.
        val forca = feitos.map { r ->
            if (r.isEmpty()) 1.0 else 1.0 / r.map { it.lugar }.average().pow(2)
        }
        // A fixed seed makes repeated calls with the same data give the same probabilities.
        val rnd = Random(42)
        // With no heats left the result is fixed, so one pass is enough and each probability is 0
        // or 1.
        val amostraTotal = if (futuras == 0) 1 else amostras
        val cont = Array(n) { IntArray(n) }
        val melhorPior = Array(n) { intArrayOf(Int.MAX_VALUE, 0) }
        repeat(amostraTotal) {
            val vindouros = feitos.map { it.toMutableList() }
            repeat(futuras) { sortearOrdem(forca, rnd).forEachIndexed { p, i -> vindouros[i] += Lugar(p + 1) } }
            for (i in 0 until n) {
                // Place is one plus the number strictly ahead, so tied drivers share the better
                // place and some counts in `cont` are never filled.
                val depois = (0 until n).count { it != i && comparaFinais(vindouros[it], vindouros[i], contam) < 0 }
                val lugar = depois + 1
                cont[i][depois]++
                melhorPior[i][0] = minOf(melhorPior[i][0], lugar)
                melhorPior[i][1] = maxOf(melhorPior[i][1], lugar)
            }
        }
        PrevisaoDoGrupo(
            if (grupos.size < 2) "Final" else "Final ${'A' + gi}",
            futuras,
            grupo.mapIndexed { i, row ->
                val outros = se[i]
                Previsao(
                    row.driver, row.country, atuais[i], pontos(feitos[i], juntar), comeco[i],
                    outros.minOfOrNull { it.melhor } ?: melhorPior[i][0],
                    outros.maxOfOrNull { it.pior } ?: melhorPior[i][1],
                    cont[i].map { it.toDouble() / amostraTotal },
                    outros,
                )
            }.sortedBy { it.lugarAgora },
        )
    }
}

// Ordem de chegada sorteada sem reposição, com probabilidade proporcional à força.
private fun sortearOrdem(forca: List<Double>, rnd: Random): List<Int> {
    val restantes = forca.indices.toMutableList()
    val ordem = ArrayList<Int>(forca.size)
    while (restantes.isNotEmpty()) {
        // Roulette draw over the remaining strengths. `restantes.last()` covers rounding that
        // leaves `x` just above zero after the loop.
        var x = rnd.nextDouble() * restantes.sumOf { forca[it] }
        var escolhido = restantes.last()
        for (j in restantes) {
            x -= forca[j]
            if (x <= 0) { escolhido = j; break }
        }
        restantes.remove(escolhido)
        ordem += escolhido
    }
    return ordem
}

// Com uma só manga por correr: o melhor e o pior lugar final do piloto `d` se
// terminar essa manga em `p`, distribuindo os restantes lugares pelos outros.
fun intervaloSeFicar(feitos: List<List<Lugar>>, d: Int, p: Int, contam: Int): Desfecho {
    val n = feitos.size
    val eu = feitos[d] + Lugar(p)
    val possiveis = (1..n).filter { it != p }
    val outros = (0 until n).filterNot { it == d }
    // Maior lugar com que cada outro ainda fica à frente (ou empata, em lugarEmpate); 0 se nenhum.
    fun lugarCom(nota: Int) =
        possiveis.filter { comparaFinais(feitos[nota] + Lugar(it), eu, contam) < 0 }.maxOrNull() ?: 0
    fun lugarEmpate(nota: Int) =
        possiveis.filter { comparaFinais(feitos[nota] + Lugar(it), eu, contam) <= 0 }.maxOrNull() ?: 0
    // Melhor caso: dá a cada outro um lugar pior do que o que o põe à frente;
    // quem não couber fica à frente.
    val trocos = possiveis.toMutableList()
    var uns = 0
    // The hardest threshold goes first and takes the smallest free place above it. Anyone left
    // without such a place must finish ahead.
    for (nota in outros.map(::lugarCom).sortedDescending()) {
        val usado = trocos.firstOrNull { it > nota }
        if (usado != null) trocos.remove(usado) else uns++
    }
    // Pior caso: dá a cada outro, quando possível, um lugar que o põe à frente.
    val cedidos = possiveis.toMutableList()
    var deles = 0
    // The easiest threshold goes first and takes the smallest free place that still puts them
    // level or ahead.
    for (nota in outros.map(::lugarEmpate).sorted()) {
        cedidos.firstOrNull { it <= nota }?.also { cedidos.remove(it); deles++ }
    }
    return Desfecho(p, uns + 1, deles + 1)
}
