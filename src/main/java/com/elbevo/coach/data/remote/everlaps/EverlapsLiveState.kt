package com.elbevo.coach.data.remote.everlaps

import com.elbevo.coach.domain.model.CompetitorTelemetry
import com.elbevo.coach.domain.model.LineState
import com.elbevo.coach.domain.model.RaceHeader
import com.elbevo.coach.domain.model.RaceSnapshot
import com.elbevo.coach.engine.relogioDeProva
import kotlin.math.roundToInt

/**
 * Estado vivo de uma instância: acumula mensagens e produz [RaceSnapshot] sob
 * demanda. As standings chegam como DELTAS por piloto e são acumuladas por uid.
 */
class EverlapsLiveState {
    private var heatConfig: EverlapsHeatConfig? = null
    private var status: EverlapsHeatStatus? = null
    private val drivers = LinkedHashMap<Long, EverlapsDriver>()
    /**
     * Positions are computed from laps and total time when a snapshot is built. Putting a known uid
     * again keeps its slot, which only breaks ties.
     */
    private val standings = LinkedHashMap<Long, EverlapsStanding>()

    /** Aplica [message] e devolve um snapshot novo após `Status` ou `Standings`. */
    fun apply(message: EverlapsMessage): RaceSnapshot? =
        when (message) {
            is EverlapsMessage.HeatConfig -> {
                // This is also true on the first config, since null never equals a name. Drivers
                // are merged across sessions, not cleared.
                val sessionChanged = heatConfig?.heatName != message.value.heatName
                if (sessionChanged) standings.clear()
                heatConfig = message.value
                message.value.drivers.forEach { drivers[it.uid] = it }
                null
            }
            is EverlapsMessage.Status -> {
                val previous = status?.timeElapsedMs ?: 0
                // O cronômetro saltou para trás além da tolerância de 5 s: a manga
                // reiniciou — zera a classificação.
                if (message.value.timeElapsedMs + RESTART_TOLERANCE_MS < previous) standings.clear()
                status = message.value
                snapshot()
            }
            is EverlapsMessage.Standings -> {
                message.value.forEach { standings[it.uid] = it }
                snapshot()
            }
            // Cruzamentos não alteram o estado.
            is EverlapsMessage.LapPassing ->
                null    }

    /** Snapshot atual, ou `null` enquanto não chegou a config do heat. */
    fun snapshot(): RaceSnapshot? {
        val config = heatConfig ?: return null
        // Before any Status arrives, a default status is used, with phase 0 and nothing elapsed.
        val st = status ?: EverlapsHeatStatus()
        // A positive config duration wins. Otherwise 120_000 elapsed plus 180_000 remaining gives
        // 300_000, so progress is 40.
        val totalMs = config.timeDurationMs.takeIf { it > 0 }
            ?: (st.timeElapsedMs + (st.timeRemainingMs ?: 0))
        val header =
            RaceHeader(
                eventName = config.eventName,
                sessionName = config.heatName,
                raceTime = formatClock(config.timeDurationMs),
                elapsed = formatClock(st.timeElapsedMs),
                remaining = formatClock(st.timeRemainingMs ?: 0),
                countdown = if (st.status == 0 && st.timeRemainingMs != null) formatClock(st.timeRemainingMs) else "",
                percentage =
                    if (totalMs > 0) {
                        (st.timeElapsedMs.toDouble() / totalMs * 100).roundToInt().coerceIn(0, 100)
                    } else {
                        0
                    },
                isRunning = st.status == 1 || st.status == 3,
            )
        val competitors =
            standings.values
                .sortedWith(compareByDescending<EverlapsStanding> { it.laps }.thenBy { it.timeMs })
                .mapIndexed { index, standing ->
                standing.toTelemetry(
                    position = index + 1,
                    driver = drivers[standing.uid],
                    status = st.status,
                )
            }
        return RaceSnapshot(header = header, competitors = competitors, showTopN = false, showPit = false)
    }

    /** Pilotos conhecidos. */
    fun drivers(): List<EverlapsDriver> = drivers.values.toList()

    private fun EverlapsStanding.toTelemetry(
        position: Int,
        driver: EverlapsDriver?,
        status: Int,
    ): CompetitorTelemetry {
        // The nick is used if not blank, else "name surname" trimmed, else "Piloto <uid>".
        val name =
            driver?.nick?.takeIf { it.isNotBlank() }
                ?: listOfNotNull(driver?.name, driver?.surname).joinToString(" ").trim().ifBlank { "Piloto $uid" }
        // Without transponders, an id built from the uid keeps the field non-empty.
        val transponder = driver?.transponders?.firstOrNull()?.toString() ?: "ev-uid-$uid"
        val lineState =
            when {
                finished == EverlapsStatus.FINISHED -> LineState.FINISHED
                // Status 3: os pilotos ainda na pista estão na última volta.
                status == 3 -> LineState.LAST_LAP
                else -> LineState.PASSED
            }
        // Gap and interval are null when laps behind, since seconds only compare on the same lap.
        // With grid 5 and position 2, positionChange is +3.
        return CompetitorTelemetry(
            position = position,
            carNumber = driver?.carNumber ?: 0,
            transponder = transponder,
            pilotName = name,
            club = "",
            country = driver?.country ?: "",
            completedLaps = laps,
            lastLapSec = (lastMs ?: 0) / 1000.0,
            absoluteSec = timeMs / 1000.0,
            bestLapSec = (bestMs ?: 0) / 1000.0,
            averageLapSec = if (laps > 0) timeMs / 1000.0 / laps else 0.0,
            gapToFirstSec = if (gapLaps > 0) null else gapMs / 1000.0,
            gapToPreviousSec = if (diffLaps > 0) null else diffMs / 1000.0,
            consistencyPct = null,
            stdDeviation = null,
            speed = null,
            positionImprovement = (driver?.grid ?: 0) - position,
            trendRaw = 0,
            state = lineState,
            progress = 0,
            forecast = "",
            pitTime = "",
            pitStops = 0,
        )
    }

    /**
     * Negative input shows as zero, and 1_999 ms truncates to 1 s.
     */
    private fun formatClock(ms: Int): String = relogioDeProva(ms.coerceAtLeast(0) / 1000)
}
