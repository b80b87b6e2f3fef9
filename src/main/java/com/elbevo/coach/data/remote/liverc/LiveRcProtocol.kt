package com.elbevo.coach.data.remote.liverc

import com.elbevo.coach.data.remote.ElbeVoTimingParsers

/**
 * Parses LiveRC's realtime poll responses into typed rows. Each response is a positional vector;
 * fields are picked out by index.
 */
object LiveRcProtocol {

    /** Parse the `race_data` response. */
    fun parseRaceData(value: String): LiveRcRaceData {
        val f = value.split(*charArrayOf())
        return LiveRcRaceData(
            raceNumber = f.getOrEmpty(0),
            className = f.getOrEmpty(2),
            classSize = f.getOrEmpty(3),
            entries = f.getOrEmpty(6),
            laps = f.getOrEmpty(9),
            based = f.getOrEmpty(12),
            status = f.getOrEmpty(17),
            description = f.getOrEmpty(18),
        )
    }

    /** Parse the `clock` response: `remaining elapsed snapshotTimeOfDay`. */
    fun parseClock(value: String): LiveRcClock {
        val f = value.split(*charArrayOf())
        return LiveRcClock(
            remainingMs = f.getOrEmpty(0),
            elapsedMs = f.getOrEmpty(1),
            snapshotTimeOfDay = f.getOrEmpty(2),
        )
    }

    /**
     * Parse one `drivers` row. Returns null if the response is blank or its first field isn't a
     * driver number.
     */
    fun parseDriver(value: String): LiveRcDriver? {
        if (value.isBlank()) return null
        val f = value.split(*charArrayOf())
        val driverNumber = f.getOrEmpty(0).toIntOrNull() ?: return null
        val motion = f.getOrEmpty(11)
        return LiveRcDriver(
            driverNumber = driverNumber,
            carNumber = f.getOrEmpty(1),
            iterationMs = f.getOrEmpty(2).toIntOrNull() ?: 0,
            activityTick = f.getOrEmpty(3).toIntOrNull() ?: 0,
            lastLapTime = seconds(f.getOrEmpty(4)),
            fastestLapTime = seconds(f.getOrEmpty(5)),
            finishedLaptime = seconds(f.getOrEmpty(7)),
            oval = f.getOrEmpty(9) == "1",
            motion = motion,
            startOrder = listOf(f.getOrEmpty(48), f.getOrEmpty(49)).filter { it.isNotBlank() }.joinToString("-"),
            currentLapTime = seconds(f.getOrEmpty(15)),
            // Field 16 is kept both raw and converted to seconds.
            gapToLeaderMs = f.getOrEmpty(16),
            gapToLeaderSeconds = toGapSeconds(f.getOrEmpty(16)),
            lapsCompleted = f.getOrEmpty(17).toIntOrNull(),
            bestLapTimeSeconds = f.getOrEmpty(19).toDoubleOrNull(),
        )
    }

    /** Time string -> seconds (0.0 for non-positive results). */
    private fun seconds(value: String): Double =
        ElbeVoTimingParsers.timeToSeconds(value).takeIf { it > 0 } ?: 0.0
}
