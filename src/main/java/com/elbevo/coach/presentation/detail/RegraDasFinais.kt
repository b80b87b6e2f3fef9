package com.elbevo.coach.presentation.detail

/**
 * A **regra das finais**: quantas rodadas há e quantas delas contam.
 */
data class RegraDasFinais(
    /** Total de rodadas. */
    val total: Int,
    /** Quantas rodadas contam. */
    val contam: Int,
)
