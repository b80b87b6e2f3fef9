package com.elbevo.coach.presentation.live

/**
 * Throttle do botão de refresh: aceita o primeiro toque e descarta os
 * seguintes por [minIntervalMs].
 */
class ForceRefreshGate(
    private val minIntervalMs: Long = 5_000L,
    private val nowMs: () -> Long,
) {
    private var lastAcceptedAtMs: Long? = null

    /** `true` quando o toque deve ser aceito. */
    fun tryAcquire(): Boolean {
        val now = nowMs()
        val last = lastAcceptedAtMs
        // Rejected taps leave the timestamp alone. For example, taps at 0, 4999 and 5000 ms give
        // accept, reject, accept.
        if (last != null && (now - last) < minIntervalMs) return false
        lastAcceptedAtMs = now
        return true
    }
}
