package com.elbevo.coach.data.remote.everlaps

/**
 * Estado do heat: fase ([status]), cronômetro e contagem de voltas.
 */
data class EverlapsHeatStatus(
    val status: Int = 0,
    val timeElapsedMs: Int = 0,
    val timeRemainingMs: Int? = null,
    val lapsElapsed: Int? = null,
    val lapsRemaining: Int? = null,
)
