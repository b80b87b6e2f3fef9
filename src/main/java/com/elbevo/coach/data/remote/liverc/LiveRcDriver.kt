package com.elbevo.coach.data.remote.liverc

/**
 * gapRaw keeps the column text even when gapSec is null. bestLap is a lap number, not a time,
 * unlike bestLapSec.
 */
data class LiveRcDriver(
    val position: Int,
    val name: String,
    val carNumber: Int,
    val completedLaps: Int,
    /** Tempo da última volta, em segundos. */
    val lastLapSec: Double,
    /** Tempo absoluto de pista, em segundos. */
    val absoluteSec: Double,
    val bestLapSec: Double,
    val finished: Boolean,
    val driverId: String,
    val entryId: String,
    val averageLapSec: Double,
    /** Texto cru da coluna de gap, como veio do LiveRC. */
    val gapRaw: String,
    /** Gap numérico em segundos; null quando não disponível. */
    val gapSec: Double?,
    /** Número da volta em que a melhor volta foi registrada. */
    val bestLap: Int?,
    /** Consistência, em porcentagem. */
    val consistencyPct: Double?,
)
