/*
 * Holds one read-only snapshot of a pilot's coaching state: lap and timing figures, the pilots
 * ahead and behind, the leader and a rival with gaps, trends and lap differences, session time
 * strings, and a spoken phrase; it carries no logic of its own.
 */
package com.elbevo.coach.domain.model

/**
 * Only the first fourteen parameters are required; every later one defaults to false, 0, 0.0, "",
 * null, Trend.NONE or an empty list, so callers can set them by name. Generated equals and copy
 * cover all properties, comparing the lap lists by content.
 */
data class CoachAnalysis(
    val pilotName: String,
    val position: Int,
    val lapNumber: Int,
    val lapTimeSec: Double,
    val isPersonalBest: Boolean,
    val isSessionBest: Boolean,
    val frontPilotName: String?,
    val frontGapSec: Double?,
    val frontTrend: Trend,
    val backPilotName: String?,
    val backGapSec: Double?,
    val backTrend: Trend,
    val state: LineState,
    val audioPhrase: String,
    val isNewLap: Boolean = false,
    val totalTimeSec: Double = 0.0,
    val bestLapSec: Double = 0.0,
    val leaderPilotName: String? = null,
    val gapToLeaderSec: Double? = null,
    val leaderTrend: Trend = Trend.NONE,
    val positionDelta: Int = 0,
    val remainingTime: String = "",
    val countdown: String = "",
    val isRunning: Boolean = false,
    val lapsRemainingEstimate: Int = 0,
    val targetGainPerLapSec: Double? = null,
    val paceDeltaLast3Sec: Double? = null,
    val lapsSkipped: Int = 0,
    val rivalName: String? = null,
    val rivalGapSec: Double? = null,
    val rivalTrend: Trend = Trend.NONE,
    val rivalLapsDiff: Int = 0,
    val leaderLapsDiff: Int = 0,
    val frontLapsDiff: Int = 0,
    val backLapsDiff: Int = 0,
    val frontCarNumber: Int? = null,
    val backCarNumber: Int? = null,
    // Recent lap times of the leader and the cars in front and behind
    val leaderRecentLaps: List<Double> = emptyList(),
    val frontRecentLaps: List<Double> = emptyList(),
    val backRecentLaps: List<Double> = emptyList()
)
