package com.elbevo.coach.engine

import com.elbevo.coach.domain.model.CompetitorTelemetry
import com.elbevo.coach.domain.model.RaceSnapshot
import com.elbevo.coach.domain.model.Trend

/**
 * Gap changes of 0.15 s or less either way count as NEUTRAL in trendOf.
 */
const val HYSTERESIS = 0.15

const val ISOLATED_GAP_SEC = 4.0

const val OUTLIER_MULTIPLIER = 2.0

const val PACE_DROP_SEC = 1.5

const val STABLE_WINDOW_SEC = 0.4

val REMAINING_CUES_SEC = listOf(60, 120, 180, 240, 300, 360, 420, 480, 540, 600, 30)

/**
 * A matching non-blank pilot name counts as the same competitor even when the transponders differ.
 */
fun sameCompetitor(a: CompetitorTelemetry, b: CompetitorTelemetry): Boolean =
    (a.transponder.isNotBlank() && a.transponder == b.transponder) ||
        (!a.pilotName.isNullOrBlank() && a.pilotName == b.pilotName)

/**
 * When chasing, a shrinking gap is a gain; otherwise it is a loss. For example, prev 2.0 and now
 * 1.7 gives a change of -0.3, which is GAINING when chasing and LOSING when not.
 */
fun trendOf(prev: Double?, now: Double?, chasing: Boolean): Trend = when {
    prev == null || now == null -> Trend.NONE
    now - prev < -HYSTERESIS -> if (chasing) Trend.GAINING else Trend.LOSING
    now - prev > HYSTERESIS -> if (chasing) Trend.LOSING else Trend.GAINING
    else -> Trend.NEUTRAL
}

/**
 * For example, a 3.0 s gap with 6 laps left needs 0.5 s per lap. The result is null when the gap
 * is 5 s or more, or fewer than 3 laps remain.
 */
fun targetGainPerLap(frontGap: Double?, lapsRemaining: Int): Double? =
    if (frontGap != null && frontGap < 5.0 && lapsRemaining >= 3) frontGap / lapsRemaining else null

/** Tempo decorrido; sem ele, a diferença entre a duração da prova e o que falta. */
fun elapsedSeconds(snapshot: RaceSnapshot): Int? {
    val elapsed = parseDuration(snapshot.header.elapsed)
    if (elapsed != null) return elapsed
    val total = parseDuration(snapshot.header.raceTime)
    val left = parseDuration(snapshot.header.remaining)
    // Clamped so a remaining time longer than the race time gives 0, not a negative value.
    return if (total != null && left != null) (total - left).coerceAtLeast(0) else null
}

/** O tempo restante, quando é um dos momentos a anunciar: 30s, 10s ou minutos certos. */
fun countdownCue(raw: String): Int? =
    parseDuration(raw)?.takeIf { it == 30 || it == 10 || (it > 0 && it % 60 == 0) }

/** "ss", "mm:ss" ou "hh:mm:ss" em segundos; as partes que não são números são ignoradas. */
fun parseDuration(raw: String): Int? {
    // Non-numeric parts are dropped before counting, so "1:ab:30" reads as 90. An empty string
    // leaves no parts and returns null.
    val partes = raw.split(":").mapNotNull { it.toIntOrNull() }
    return when (partes.size) {
        1 -> partes[0]
        2 -> partes[0] * 60 + partes[1]
        3 -> partes[0] * 3600 + partes[1] * 60 + partes[2]
        else -> null
    }
}

/** "m:ss", ou "h:mm:ss" a partir de uma hora. */
fun relogioDeProva(totalSegundos: Int): String {
    // Negative input shows as "0:00". For example, 125 gives "2:05" and 3725 gives "1:02:05".
    val total = totalSegundos.coerceAtLeast(0)
    val segundos = (total % 60).toString().padStart(2, '0')
    val minutos = total / 60 % 60
    val horas = total / 3600
    val prefixo = if (horas > 0) "$horas:${minutos.toString().padStart(2, '0')}" else "$minutos"
    return "$prefixo:$segundos"
}

fun RaceSnapshot.decorridoDaProvaSec(): Int? = elapsedSeconds(this)
