package com.elbevo.coach.presentation.pitboard

/**
 * Vistas do PitBoard. Cada uma tem a chave do seu texto; [next] passa à
 * vista seguinte, voltando à primeira depois da última.
 */
enum class PitBoardMode(val chave: String) {
    COMPACT("pitboard.modo_compacto"),
    MEDIUM("pitboard.modo_medio"),
    FULL("pitboard.modo_completo"),
    LIST("pitboard.modo_lista_grelha");

    /**
     * Cycles in declaration order: LIST (ordinal 3) gives (3 + 1) % 4 = 0, which is COMPACT.
     */
    fun next(): PitBoardMode = entries[(ordinal + 1) % entries.size]
}
