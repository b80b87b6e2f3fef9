package com.elbevo.coach.data.remote.everlaps

/**
 * A driver entry from the heat config, with the [transponders] registered to it
 * and an optional [carNumber].
 */
data class EverlapsDriver(
    val uid: Long,
    val nick: String = "",
    val name: String = "",
    val surname: String = "",
    val country: String = "",
    val transponders: List<Long> = emptyList(),
    val carNumber: Int? = null,
    val grid: Int = 0,
)
