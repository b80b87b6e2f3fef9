package com.elbevo.coach.data.remote.everlaps

/**
 * The configuration of a heat: the event and heat names, its duration settings
 * and the [drivers] taking part.
 */
data class EverlapsHeatConfig(
    val eventName: String = "",
    val heatName: String = "",
    val nameFormat: Int = 0,
    val durationMode: Int = 0,
    val timeDurationMs: Int = 0,
    val lapsDuration: Int = 0,
    val drivers: List<EverlapsDriver> = emptyList(),
)
