package com.elbevo.coach.presentation.live

import com.elbevo.coach.data.repository.ConnectionState

/** Intervalo mínimo, em ms, durante o qual o botão de refresh fica ocupado. */
const val FORCE_REFRESH_MIN_INTERVAL_MS = 5_000L

/** Tempo máximo, em ms, de espera pelo resultado de um refresh pedido. */
const val FORCE_REFRESH_TIMEOUT_MS = 8_000L

/**
 * Update mais recente com idade até isto = sinal vivo; acima disso = STALE.
 */
const val LIVE_DATA_FRESH_MS = 35_000L

/**
 * Calcula o [LiveDataSignal] a partir do estado da ligação e do instante do último
 * snapshot.
 */
fun liveDataSignal(
    connection: ConnectionState,
    lastSnapshotAtMs: Long?,
    nowMs: Long,
    freshMs: Long = LIVE_DATA_FRESH_MS,
): LiveDataSignal = when {
    // Disconnection takes precedence over snapshot age, so an old timestamp never reads as STALE
    // while offline.
    connection == ConnectionState.DISCONNECTED -> LiveDataSignal(LiveDataSignalStatus.DISCONNECTED, null)
    lastSnapshotAtMs == null -> LiveDataSignal(LiveDataSignalStatus.WAITING, null)
    else -> {
        // Clamped so a snapshot stamped after nowMs counts as age 0. Example: 35 000 ms is still
        // FRESH, 35 001 ms is STALE with ageSeconds 35.
        val ageMs = (nowMs - lastSnapshotAtMs).coerceAtLeast(0L)
        LiveDataSignal(
            status = if (ageMs <= freshMs) LiveDataSignalStatus.FRESH else LiveDataSignalStatus.STALE,
            ageSeconds = ageMs / 1000L,
        )
    }
}
