package com.elbevo.coach.domain.model

/**
 * Times are kept as display strings. Nothing here parses them or keeps percentage within any
 * range.
 */
data class RaceHeader(
    val eventName: String,
    val sessionName: String,
    val raceTime: String,
    val elapsed: String,
    val remaining: String,
    val countdown: String,
    val percentage: Int,
    val isRunning: Boolean,
    /** Nome da pista, quando a fonte o dá; título do ecrã ao vivo. */
    val trackName: String = "",
)
