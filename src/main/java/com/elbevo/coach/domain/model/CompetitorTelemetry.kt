/*
 * Holds one competitor's live standing row: identity, laps, lap times, gaps, consistency
 * statistics, pit data and line state.
 */
package com.elbevo.coach.domain.model

/**
 * Times are seconds; the nullable gaps and statistics may be absent.
 */
data class CompetitorTelemetry(
    val position: Int,
    val carNumber: Int,
    val transponder: String,
    val pilotName: String,
    val club: String,
    val country: String,
    val completedLaps: Int,
    val lastLapSec: Double,
    val absoluteSec: Double,
    val bestLapSec: Double,
    val averageLapSec: Double,
    val gapToFirstSec: Double?,
    val gapToPreviousSec: Double?,
    val consistencyPct: Double?,
    val stdDeviation: Double?,
    val speed: Double?,
    val positionImprovement: Int,
    val trendRaw: Int,
    val state: LineState,
    val progress: Int,
    val forecast: String,
    val pitTime: String,
    val pitStops: Int
)
