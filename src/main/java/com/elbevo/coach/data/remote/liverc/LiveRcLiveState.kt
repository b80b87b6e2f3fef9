/*
 * Keeps live race state built from three update streams: race metadata, the clock and per-driver
 * entries. Each apply call parses its input with LiveRcProtocol, updates the held state and
 * returns a fresh RaceSnapshot built from everything known so far. Drivers live in an
 * insertion-ordered map keyed by driverKey and are re-sorted by position whenever they are read.
 * snapshot returns null until race data has been applied at least once, while clock and driver
 * data are optional.
 */
package com.elbevo.coach.data.remote.liverc

import com.elbevo.coach.data.remote.ElbeVoTimingParsers
import com.elbevo.coach.domain.model.CompetitorTelemetry
import com.elbevo.coach.domain.model.LineState
import com.elbevo.coach.domain.model.RaceHeader
import com.elbevo.coach.domain.model.RaceSnapshot
import kotlin.math.roundToInt

internal class LiveRcLiveState {
    private var raceData: LiveRcRaceData? = null
    private var clock: LiveRcClock? = null
    /**
     * Keys are the identity, optionally followed by "@" and the entry id or car number, e.g.
     * driverId "42" with blank entry id and car 7 gives "42@7".
     */
    private val drivers = linkedMapOf<String, LiveRcDriver>()

    fun applyRaceData(value: String): RaceSnapshot? {
        val parsed = LiveRcProtocol.parseRaceData(value)
        val previous = raceData
        // A new class, heat or round, or a switch to staging, drops every driver so entries from
        // the previous race are not mixed into the next one; the first race data received clears
        // nothing.
        if (
            previous != null &&
            (
                previous.className != parsed.className ||
                previous.heatNumber != parsed.heatNumber ||
                previous.roundNumber != parsed.roundNumber ||
                parsed.raceStatus == "staging"
            )
        ) {
            drivers.clear()
        }
        raceData = parsed
        return snapshot()
    }

    fun applyClockData(value: String): RaceSnapshot? {
        clock = LiveRcProtocol.parseClock(value)
        return snapshot()
    }

    fun applyDriverData(values: Map<String, String>): RaceSnapshot? {
        values.forEach { (key, value) ->
            val parsed = LiveRcProtocol.parseDriver(value)
            if (parsed != null) {
                putDriver(parsed)
            } else if (value.isBlank()) {
                removeDriverPosition(key)?.let { position ->
                    drivers.entries
                        .firstOrNull { (_, driver) -> driver.position == position }
                        ?.let { entry -> drivers.remove(entry.key) }
                }
            }
        }
        return snapshot()
    }

    private fun putDriver(parsed: LiveRcDriver) {
        val match = matchExisting(parsed)
        val oldKey = match?.key
        // Keep the previously known car number and entry id when the update omits them.
        val driver = match?.value?.let { old ->
            parsed.copy(
                carNumber = parsed.carNumber.takeIf { it > 0 } ?: old.carNumber,
                entryId = parsed.entryId.ifBlank { old.entryId },
            )
        } ?: parsed
        val key = driverKey(driver)
        // When the key changes, for example a car number arriving later turns "42" into "42@7",
        // the old entry is removed so the driver is not listed twice.
        if (oldKey != null && oldKey != key) drivers.remove(oldKey)
        drivers[key] = driver
    }

    private fun matchExisting(parsed: LiveRcDriver): MutableMap.MutableEntry<String, LiveRcDriver>? {
        val sameDriver = drivers.entries.filter { (_, existing) ->
            identity(existing) == identity(parsed)
        }
        // Without an entry id, an existing entry with the same identity at the same position is
        // preferred, otherwise any entry with that identity. With an entry id, an exact entry id
        // match is preferred, then an entry whose id is still blank. If neither exists, null is
        // returned and a separate entry is added for the same driver.
        return if (parsed.entryId.isBlank()) {
            sameDriver.firstOrNull { (_, existing) -> existing.position == parsed.position }
                ?: sameDriver.firstOrNull()
        } else {
            sameDriver.firstOrNull { (_, existing) -> existing.entryId == parsed.entryId }
                ?: sameDriver.firstOrNull { (_, existing) -> existing.entryId.isBlank() }
        }
    }

    fun snapshot(): RaceSnapshot? {
        val race = raceData ?: return null
        val totalSeconds = ElbeVoTimingParsers.timeToSeconds(race.raceLength)
        // Non-positive times are treated as unknown rather than as zero.
        val elapsedSeconds = clock?.elapsed
            ?.let(ElbeVoTimingParsers::timeToSeconds)
            ?.takeIf { it > 0.0 }
        // A positive remaining time from the clock wins; otherwise it is derived as total minus
        // elapsed, floored at zero, e.g. 300 s total and 120 s elapsed give 180 s.
        val remainingSeconds = clock?.remaining
            ?.let(ElbeVoTimingParsers::timeToSeconds)
            ?.takeIf { it > 0.0 }
            ?: if (totalSeconds > 0.0 && elapsedSeconds != null) {
                (totalSeconds - elapsedSeconds).coerceAtLeast(0.0)
            } else {
                0.0
            }
        val header = RaceHeader(
            eventName = race.eventName.ifBlank { race.className },
            sessionName = sessionName(race),
            raceTime = totalSeconds.takeIf { it > 0.0 }?.toClock().orEmpty(),
            elapsed = elapsedSeconds?.toClock().orEmpty(),
            remaining = remainingSeconds.takeIf { it > 0.0 }?.toClock().orEmpty(),
            countdown = clock?.countdown.orEmpty(),
            percentage = if (totalSeconds > 0.0 && elapsedSeconds != null) {
                ((elapsedSeconds / totalSeconds) * 100).roundToInt().coerceIn(0, 100)
            } else {
                0
            },
            isRunning = race.raceStatus.equals("running", ignoreCase = true),
        )
        return RaceSnapshot(
            header = header,
            competitors = telemetry(race.raceStatus),
            showTopN = false,
            showPit = false,
        )
    }

    fun drivers(): List<LiveRcDriver> = drivers.values.sortedBy { it.position }

    private fun telemetry(raceStatus: String): List<CompetitorTelemetry> {
        val ordered = drivers.values.sortedBy { it.position }
        val leader = ordered.firstOrNull()
        return ordered.map { driver ->
            val isLeader = driver === leader
            // The gap is only computed when both drivers are on the same lap and have positive
            // absolute times, e.g. 305.2 s against the leader's 300.0 s gives 5.2; drivers a lap
            // down get null.
            val gapToLeader = when {
                isLeader -> 0.0
                leader != null &&
                    driver.completedLaps == leader.completedLaps &&
                    driver.absoluteSec > 0.0 &&
                    leader.absoluteSec > 0.0 -> driver.absoluteSec - leader.absoluteSec
                else -> null
            }
            driver.toTelemetry(
                raceStatus = raceStatus,
                gapToLeaderSec = gapToLeader,
                isLeader = isLeader,
            )
        }
    }

    private fun sessionName(race: LiveRcRaceData): String {
        // E.g. class "Buggy (A Main)" with round "M": the base is "Buggy", the heat is "A Main",
        // and "Main" is dropped because the heat already contains it, giving "Buggy :: A Main".
        val baseClassName = race.className.substringBefore('(').trim()
            .ifBlank { race.className }
        val eventLabel = when {
            race.roundNumber.equals("M", ignoreCase = true) -> "Main"
            race.roundNumber.equals("OP", ignoreCase = true) -> "Open Practice"
            // "Q2" becomes "Qualifier 2".
            race.roundNumber.matches(Regex("^[Qq]\\d+$")) -> "Qualifier ${race.roundNumber.drop(1)}"
            race.roundNumber.length > 2 -> race.roundNumber
            race.roundType.length > 1 && race.roundNumber.isNotBlank() -> "${race.roundType} ${race.roundNumber}"
            race.roundType.length > 1 -> race.roundType
            race.roundType.equals("q", ignoreCase = true) -> "Qualifier"
            race.roundType.equals("m", ignoreCase = true) -> "Main"
            race.roundType.equals("p", ignoreCase = true) -> "Practice"
            else -> race.roundType
        }
        val heatName = heatFromClassName(race).ifBlank {
            // A numbered heat is only shown when more than one heat exists.
            if (race.heatNumber.isNotBlank() && (race.totalHeats.toIntOrNull() ?: 0) > 1) {
                "Heat ${race.heatNumber}"
            } else {
                ""
            }
        }
        // Skips the event label if it is blank or already repeated in the heat or base class name.
        val compactEventLabel = eventLabel.takeUnless {
            it.isBlank() || heatName.contains(it, ignoreCase = true) ||
                baseClassName.contains(it, ignoreCase = true)
        }.orEmpty()
        return listOf(baseClassName, compactEventLabel, heatName)
            .filter { it.isNotBlank() }
            .joinToString(" :: ")
    }

    private fun heatFromClassName(race: LiveRcRaceData): String =
        Regex("""\(([^)]+)\)""").find(race.className)?.groupValues?.get(1).orEmpty()

    /**
     * Only keys that start with "p" yield a position: "p12" gives 12, while "12" gives null
     * because nothing was removed.
     */
    private fun removeDriverPosition(text: String): Int? = text
        .removePrefix("p")
        .takeIf { it.length < text.length }
        ?.toIntOrNull()

    private fun identity(driver: LiveRcDriver): String = driver.driverId.ifBlank { driver.name }

    private fun driverKey(driver: LiveRcDriver): String {
        val suffix = driver.entryId.ifBlank { driver.carNumber.takeIf { it > 0 }?.toString().orEmpty() }
        return if (suffix.isBlank()) identity(driver) else "${identity(driver)}@$suffix"
    }

    private fun transponderId(driver: LiveRcDriver): String {
        // Falls back from driver id to the name with spaces as underscores, then to the position,
        // e.g. blank id, name "Red Team" and car 5 give "lrc-Red_Team-5".
        val stableId = driver.driverId
            .ifBlank { driver.name.replace(' ', '_') }
            .ifBlank { "p${driver.position}" }
        val carId = driver.carNumber.takeIf { it > 0 }?.toString() ?: driver.entryId
        return if (carId.isBlank()) "lrc-$stableId" else "lrc-$stableId-$carId"
    }

    private fun LiveRcDriver.toTelemetry(
        raceStatus: String,
        gapToLeaderSec: Double?,
        isLeader: Boolean,
    ): CompetitorTelemetry = CompetitorTelemetry(
        position,
        carNumber,
        transponderId(this),
        name.ifBlank { "Piloto $position" },
        "",
        "",
        completedLaps,
        lastLapSec,
        absoluteSec,
        bestLapSec,
        averageLapSec,
        gapToLeaderSec,
        if (isLeader) null else gapSec,
        consistencyPct,
        null,
        null,
        0,
        0,
        when {
            // A finished flag outranks race status; only staging maps to PRESENT, and every other
            // status maps to PASSED.
            finished -> LineState.FINISHED
            raceStatus.equals("running", ignoreCase = true) -> LineState.PASSED
            raceStatus.equals("staging", ignoreCase = true) -> LineState.PRESENT
            else -> LineState.PASSED
        },
        0,
        "",
        "",
        0,
    )
}
