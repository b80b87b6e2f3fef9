package com.elbevo.coach.data.remote.everlaps

/**
 * Standing of one entry in a race. [lastMs] and [bestMs] default to null;
 * [finished] holds an [EverlapsStatus] value.
 */
data class EverlapsStanding(
    val uid: Long,
    val laps: Int = 0,
    val timeMs: Int = 0,
    val lastMs: Int? = null,
    val lastType: Int = 0,
    val bestMs: Int? = null,
    val bestType: Int = 0,
    val bestAtLap: Int = 0,
    val gapLaps: Int = 0,
    val gapMs: Int = 0,
    val diffLaps: Int = 0,
    val diffMs: Int = 0,
    val finished: Int = 0,
)
