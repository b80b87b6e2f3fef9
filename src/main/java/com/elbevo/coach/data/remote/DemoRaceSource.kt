/*
 * Replays a fixed eight-seat, five-minute race as a cold flow of EventDto snapshots, one per
 * simulated second, from ten seconds before the start until after the finish. stream walks the
 * timeline and calls buildSnapshot for each second. buildSnapshot rebuilds every seat from scratch
 * by summing its lap times up to that second, so snapshots share no mutable state and could be
 * built in any order. Seats are then sorted by laps and crossing time and turned into
 * CompetitorDto rows with gaps and formatted times, wrapped in race-level metadata. Companion
 * helpers turn seconds into clock and millisecond strings.
 */
package com.elbevo.coach.data.remote

import com.elbevo.coach.data.dto.CompetitorDto
import com.elbevo.coach.data.dto.ConfigDto
import com.elbevo.coach.data.dto.EventDto
import com.elbevo.coach.data.dto.MetadataDto
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Simulates a 5:00 final, emitting one snapshot per simulated second.
 *
 * Position, gaps, pace and progress are all derived from the same accumulated lap times
 * instead of incrementing competitors independently.
 *
 * The seat with [ME_TRANSPONDER] is shown under the name passed to [stream] when one is given.
 */
class DemoRaceSource(
    private val seed: Int = 31,
    private val speedFactor: Double = 1.0,
) {
    /**
     * List order is not the running order: standings come from the sort in buildSnapshot, while
     * number is reported as the vehicle and used for positionImprovement.
     */
    private val demoPilots: List<PilotProfile> = listOf(
        PilotProfile(
            name = "Miguel Santos",
            transponder = "DEMO-01",
            number = 1,
            lapTimes = listOf(23.45, 22.81, 22.62, 22.75, 22.58, 22.61, 22.89, 22.72, 22.65, 22.81, 22.94, 22.78, 22.85),
        ),
        PilotProfile(
            name = "Rita Silva",
            transponder = "DEMO-02",
            number = 2,
            lapTimes = listOf(23.68, 22.92, 22.78, 22.81, 22.74, 22.69, 22.95, 23.10, 22.88, 22.92, 23.05, 22.98, 23.12),
        ),
        PilotProfile(
            name = "João Ferreira",
            transponder = "DEMO-03",
            number = 3,
            lapTimes = listOf(23.85, 23.15, 23.22, 23.45, 23.18, 22.95, 23.08, 23.32, 23.14, 23.25, 23.41, 23.38, 23.50),
        ),
        PilotProfile(
            name = "Inês Costa",
            transponder = "DEMO-04",
            number = 4,
            lapTimes = listOf(24.05, 23.41, 23.38, 23.82, 23.55, 23.42, 23.61, 23.58, 23.49, 23.65, 23.71, 23.68, 23.82),
        ),
        PilotProfile(
            name = "Piloto Pitwall",
            transponder = ME_TRANSPONDER,
            number = 5,
            lapTimes = listOf(24.12, 23.35, 23.08, 22.74, 22.61, 22.48, 22.55, 22.62, 22.81, 22.79, 22.85, 22.91, 23.04),
        ),
        PilotProfile(
            name = "Tiago Rocha",
            transponder = "DEMO-06",
            number = 6,
            lapTimes = listOf(24.45, 23.78, 23.65, 23.71, 23.85, 23.92, 23.74, 23.81, 24.05, 23.95, 24.12, 24.08, 24.25),
        ),
        PilotProfile(
            name = "Marta Carvalho",
            transponder = "DEMO-07",
            number = 7,
            lapTimes = listOf(24.85, 24.12, 23.95, 24.05, 24.21, 24.15, 24.38, 24.25, 24.51, 24.42, 24.60, 24.55, 24.70),
        ),
        PilotProfile(
            name = "Diogo Pinto",
            transponder = "DEMO-08",
            number = 8,
            lapTimes = listOf(25.12, 24.45, 24.38, 24.51, 24.62, 24.55, 24.81, 24.72, 24.95, 24.88, 25.10, 25.05, 25.20),
        ),
    )

    /**
     * Each collector restarts from the warmup, because the flow is cold. The wait between
     * snapshots is 1000 ms divided by speedFactor, which is clamped to at least 0.1: a factor of
     * 4.0 gives 250 ms and 0.0 gives 10000 ms.
     */
    fun stream(myName: String? = null, seed: Int = this.seed): Flow<EventDto> = flow {
        val raceSeconds = 300
        val warmupSeconds = 10
        val pollSeconds = 1.0
        // The range -10..305 yields 316 snapshots. Seconds past 300 still emit, and buildSnapshot
        // clamps them to the finished state.
        val startedAt = -warmupSeconds..305
        val pollDelay = (pollSeconds * 1000.0 / speedFactor.coerceAtLeast(0.1)).roundToInt().toLong()

        for (elapsed in startedAt) {
            emit(buildSnapshot(elapsed, myName))
            delay(pollDelay)
        }

        // One more finished snapshot is sent after the loop with no delay, so the last value a
        // collector sees is the finished race.
        emit(buildSnapshot(raceSeconds + 10, myName))
    }

    private fun buildSnapshot(elapsed: Int, myName: String? = null): EventDto {
        val raceSeconds = 300
        // Exactly 300 is no longer running. warmupRemaining counts down from 10 at elapsed -10 and
        // is 0 once the race starts. At elapsed 120, raceRemaining is 180.
        val raceRunning = elapsed in 0 until raceSeconds
        val raceElapsed = elapsed.coerceIn(0, raceSeconds).toDouble()
        val warmupRemaining = (-elapsed).coerceIn(0, 15)
        val raceRemaining = (raceSeconds - elapsed.coerceIn(0, raceSeconds)).coerceAtLeast(0)

        val runtimes = demoPilots.map { pilot ->
            val rawLapTimes = pilot.lapTimes.mapIndexed { index, base ->
                val incident = if (pilot.transponder == ME_TRANSPONDER && index >= 9) 2.0 else 0.0
                base + incident
            }

            var completedLaps = 0
            var lastLap = 0.0
            // 999.0 stands in for "no lap yet" and becomes 0.0 in DemoState, so empty best times
            // render as "".
            var bestLap = 999.0
            var absolute = 0.0

            // A lap counts only if it ends at or before raceElapsed. For the first seat at 50 s:
            // 23.45 and 46.26 count, but 68.88 does not, giving 2 laps, absolute 46.26, last and
            // best 22.81.
            for (lapTime in rawLapTimes) {
                val nextBoundary = absolute + lapTime
                if (nextBoundary <= raceElapsed) {
                    completedLaps += 1
                    lastLap = lapTime
                    if (lapTime < bestLap) bestLap = lapTime
                    absolute = nextBoundary
                } else {
                    break
                }
            }

            val completedLapsAtSnapshot = if (pilot.transponder == ME_TRANSPONDER && raceElapsed >= 150) {
                // The pitwall seat is credited two extra laps from the midpoint of the final.
                (completedLaps + 2).coerceAtMost(12)
            } else {
                completedLaps
            }

            val trackRemaining = when {
                // This is the time spent on the lap in progress, for example 50 - 46.26 = 3.74. It
                // is 0 once every listed lap is done.
                completedLaps < rawLapTimes.size -> raceElapsed - absolute
                else -> 0.0
            }
            // Dividing by the lap in progress gives the share covered, for example 3.74 / 22.62 ≈
            // 0.165. The 24.0 fallback is used only when the clamped index is out of range, which
            // happens with an empty lap list.
            val progressFraction = (trackRemaining / rawLapTimes.getOrElse(completedLaps.coerceAtMost(rawLapTimes.lastIndex)) { 24.0 })
            // The fraction is capped at 0.999 so the estimate never reaches the next whole lap. It
            // is added to the credited lap count, not the raw one.
            val estimatedDistance = completedLapsAtSnapshot + progressFraction.coerceIn(0.0, 0.999)

            DemoState(
                pilot = pilot,
                completedLaps = completedLapsAtSnapshot,
                lastLapSec = if (completedLaps > 0) lastLap else 0.0,
                bestLapSec = if (bestLap >= 900.0) 0.0 else bestLap,
                absoluteSec = absolute,
                estimatedTrackDistance = estimatedDistance,
            )
        }

        // More laps rank first, and equal laps rank by the earlier crossing time. At zero laps
        // every absoluteSec is 0, so seats are ordered by distance (negated so that larger comes
        // first). Before the start all keys tie, and the stable sort keeps list order.
        val ordered = runtimes.sortedWith(
            compareByDescending<DemoState> { it.completedLaps }
                .thenBy { if (it.completedLaps == 0) -it.estimatedTrackDistance else it.absoluteSec }
        )

        val leader = ordered.firstOrNull()
        val competitors = ordered.mapIndexed { index, state ->
            val position = index + 1
            val ahead = ordered.getOrNull(index - 1)
            val displayName = if (state.pilot.transponder == ME_TRANSPONDER && !myName.isNullOrBlank()) {
                myName.trim()
            } else {
                state.pilot.name
            }

            // A gap is only a time difference when both seats have the same lap count. Otherwise
            // it stays 0.0 and the lap-difference text below is used. Example: a leader crossing
            // at 46.26 and a seat at 46.60, both on 2 laps, give "0.340".
            val gapToLeader = when {
                leader == null -> 0.0
                state.completedLaps == leader.completedLaps -> max(0.0, state.absoluteSec - leader.absoluteSec)
                else -> 0.0
            }
            val gapBehind = when {
                ahead == null -> 0.0
                state.completedLaps == ahead.completedLaps -> max(0.0, state.absoluteSec - ahead.absoluteSec)
                else -> 0.0
            }

            // The first match wins. The finished state overrides everything, the DEMO-07 seat gets
            // 5 only for elapsed 180..183, and 9 applies from elapsed 275 while running.
            val flag = when {
                raceElapsed >= 300 -> 4
                elapsed in 180..183 && state.pilot.transponder == "DEMO-07" -> 5
                raceRemaining <= 25 && raceRunning -> 9
                else -> 2
            }

            // Both position fields carry the sorted position. firstName is the first word and
            // lastName the rest. mediumTime averages the listed lap times without the pitwall
            // incident. positionImprovement is number minus position, so vehicle 5 running second
            // gives 3.
            CompetitorDto(
                color = flag,
                index = position,
                pilotNumber = position,
                vehicle = state.pilot.number,
                pilot = displayName,
                firstName = displayName.split(" ").firstOrNull().orEmpty(),
                lastName = displayName.split(" ").drop(1).joinToString(" "),
                transponder = state.pilot.transponder,
                club = "Pitwall RC",
                country = "PRT",
                trend = 0,
                laps = state.completedLaps,
                lapTime = if (state.lastLapSec > 0.0) formatSeconds(state.lastLapSec) else "",
                absolutTime = formatAbsolute(state.absoluteSec),
                bestTimeN = if (state.bestLapSec > 0.0) formatSeconds(state.bestLapSec) else "",
                bestTime = if (state.bestLapSec > 0.0) formatSeconds(state.bestLapSec) else "",
                mediumTime = formatSeconds(state.pilot.lapTimes.average()),
                forecast = "",
                progress = 0,
                delayFirst = if (gapToLeader > 0.0) formatSeconds(gapToLeader) else if (leader != null && leader.completedLaps > state.completedLaps) "${leader.completedLaps - state.completedLaps}L" else "",
                delayPrevious = if (gapBehind > 0.0) formatSeconds(gapBehind) else if (ahead != null && ahead.completedLaps > state.completedLaps) "${ahead.completedLaps - state.completedLaps}L" else "",
                standardDeviation = "0.215",
                consistency = "98.5%",
                speed = "0.0",
                positionImprovement = state.pilot.number - position,
                pitTime = "0",
                pitStops = 0,
            )
        }

        // raceProgress at elapsed 150 is 50. Warmup seconds clamp to 0.
        val raceLabel = when {
            raceElapsed >= 300 -> "rsFinished"
            raceRunning -> "rsStarted"
            else -> "rsNotStarted"
        }
        val raceProgress = (raceElapsed / raceSeconds * 100.0).roundToInt().coerceIn(0, 100)

        // The timestamp is the raw elapsed second, so it is negative during warmup. The countdown
        // is only filled in before the start.
        return EventDto(
            version = "demo",
            key = 0L,
            timestamp = elapsed.toLong(),
            update = "Demo update: $elapsed",
            config = ConfigDto(
                raceMode = "rmRace",
                startType = "rsGroupStart",
                nrOfBestLaps = 1,
                pitLoop = 0,
            ),
            metadata = MetadataDto(
                name = "Final A 1/8 Nitro Buggy · Demo Pitwall",
                section = "Final A",
                sectionName = "Final A",
                group = "Final A",
                date = "03.09.2026",
                raceTime = "5:00",
                currentTime = formatClock(raceElapsed.toInt()),
                remainingTime = formatClock(raceRemaining),
                countdown = if (raceRunning || elapsed >= 300) "" else formatClock(warmupRemaining),
                raceState = raceLabel,
                percentage = raceProgress,
            ),
            data = competitors,
        )
    }

    private data class PilotProfile(
        val name: String,
        val transponder: String,
        val number: Int,
        val lapTimes: List<Double>,
    )

    /**
     * completedLaps may include the pitwall credit, while absoluteSec always comes from laps
     * actually finished. Sorting and gaps mix the two.
     */
    private data class DemoState(
        val pilot: PilotProfile,
        val completedLaps: Int,
        val lastLapSec: Double,
        val bestLapSec: Double,
        val absoluteSec: Double,
        val estimatedTrackDistance: Double,
    )

    companion object {
        /**
         * stream shows this seat under the caller's trimmed name when that name is not blank.
         */
        const val ME_TRANSPONDER = "DEMO-ME"

        /**
         * For example, 125 becomes "2:05". Callers only pass values of zero or more.
         */
        private fun formatClock(totalSeconds: Int): String {
            val minutes = totalSeconds / 60
            val seconds = totalSeconds % 60
            return "$minutes:${seconds.toString().padStart(2, '0')}"
        }

        private fun formatSeconds(value: Double): String = fmt3(value)

        /**
         * For example, 296.46 s gives 296460 ms, which becomes "0:04:56.460".
         */
        private fun formatAbsolute(seconds: Double): String {
            val millis = (seconds * 1000).roundToInt()
            val ms = millis % 1000
            val sec = (millis / 1000) % 60
            val min = (millis / 1000 / 60) % 60
            val hour = millis / 1000 / 3600
            return "$hour:${min.toString().padStart(2, '0')}:${sec.toString().padStart(2, '0')}.${ms.toString().padStart(3, '0')}"
        }

        /**
         * Rounds to whole milliseconds and keeps the sign outside the digits. For example, 22.81
         * becomes "22.810" and -0.3 becomes "-0.300".
         */
        private fun fmt3(value: Double): String {
            val millis = (value * 1000).roundToInt()
            val sign = if (millis < 0) "-" else ""
            val absolute = abs(millis)
            return "$sign${absolute / 1000}.${(absolute % 1000).toString().padStart(3, '0')}"
        }
    }
}
