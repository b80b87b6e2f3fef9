package com.elbevo.coach.data.remote.everlaps

/**
 * An event with the [races] it contains.
 */
data class EverlapsEvent(
    val eventId: Int,
    val title: String,
    val track: String,
    val fromDate: String?,
    val toDate: String?,
    val liveTiming: Boolean,
    val liveVersion: Int,
    val races: List<EverlapsRace> = emptyList(),
)
