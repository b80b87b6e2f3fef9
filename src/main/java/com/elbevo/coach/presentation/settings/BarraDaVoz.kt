/*
 * Immutable values; pedidoPct is nullable, others default to zero, empty or SEM_HISTORICO.
 */
package com.elbevo.coach.presentation.settings

data class BarraDaVoz(
    val pedidoPct: Int? = null,
    val porDizer: Int = 0,
    val atrasoSec: Double = 0.0,
    val nomeDaManga: String = "",
    val origem: OrigemDaMedicao = OrigemDaMedicao.SEM_HISTORICO,
)
