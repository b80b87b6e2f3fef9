package com.elbevo.coach.data.remote.liverc

import com.elbevo.coach.data.remote.ElbeVoTimingParsers
import com.elbevo.coach.engine.relogioDeProva
import kotlin.math.roundToInt

/**
 * Parses LiveRC's realtime poll responses into typed rows. Each response is a positional vector;
 * fields are picked out by index.
 */
object LiveRcProtocol {

    /** Parse the `race_data` response. */
    fun parseRaceData(value: String): LiveRcRaceData {
        val f = value.split(*charArrayOf())
        return LiveRcRaceData(
            heatNumber = f.getOrEmpty(0),
            className = f.getOrEmpty(2),
            roundNumber = f.getOrEmpty(3),
            totalHeats = f.getOrEmpty(6),
            raceLength = f.getOrEmpty(9),
            roundType = f.getOrEmpty(12),
            raceStatus = f.getOrEmpty(17),
            eventName = f.getOrEmpty(18),
        )
    }

    /** Parse the `clock` response: `remaining elapsed countdown`. */
    fun parseClock(value: String): LiveRcClock {
        val f = value.split(*charArrayOf())
        return LiveRcClock(
            remaining = f.getOrEmpty(0),
            elapsed = f.getOrEmpty(1),
            countdown = f.getOrEmpty(2),
        )
    }

    /**
     * Parse one `drivers` row. Returns null if the response is blank or its first field isn't a
     * driver number.
     */
    fun parseDriver(value: String): LiveRcDriver? {
        if (value.isBlank()) return null
        val f = value.split(*charArrayOf())
        val position = f.getOrEmpty(0).toIntOrNull() ?: return null
        return LiveRcDriver(
            position = position,
            carNumber = f.getOrEmpty(1).toIntOrNull() ?: 0,
            driverId = f.getOrEmpty(2),
            bestLap = f.getOrEmpty(3).toIntOrNull(),
            lastLapSec = seconds(f.getOrEmpty(4)),
            bestLapSec = seconds(f.getOrEmpty(5)),
            absoluteSec = seconds(f.getOrEmpty(7)),
            finished = f.getOrEmpty(9) == "1",
            name = f.getOrEmpty(11),
            entryId = listOf(f.getOrEmpty(48), f.getOrEmpty(49)).filter { it.isNotBlank() }.joinToString("-"),
            averageLapSec = seconds(f.getOrEmpty(15)),
            // Field 16 is kept both raw and converted to seconds.
            gapRaw = f.getOrEmpty(16),
            gapSec = f.getOrEmpty(16).toGapSeconds(),
            completedLaps = f.getOrEmpty(17).toIntOrNull() ?: 0,
            consistencyPct = f.getOrEmpty(19).toDoubleOrNull(),
        )
    }

    /** Time string -> seconds (0.0 for non-positive results). */
    private fun seconds(value: String): Double =
        ElbeVoTimingParsers.timeToSeconds(value).takeIf { it > 0 } ?: 0.0
}

/** Célula segura: fora do intervalo devolve "". */
internal fun List<String>.getOrEmpty(index: Int): String = getOrNull(index)?.trim() ?: ""

/** Converte um GAP/tempo textual em segundos. Null para valores começados por "L", vazios ou não positivos. */
internal fun String.toGapSeconds(): Double? {
    // Blank or "L"-prefixed text skips parsing and yields null.
    val v = if (isBlank() || startsWith("L")) null else this
    // Zero or negative parsed times also become null, so callers only receive positive seconds.
    return v?.let { ElbeVoTimingParsers.timeToSeconds(it) }?.takeIf { it > 0 }
}

/** Formata segundos, arredondados ao inteiro, no relógio de prova (reutiliza [relogioDeProva]). */
internal fun Double.toClock(): String = relogioDeProva(roundToInt())
