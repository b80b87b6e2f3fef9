package com.elbevo.coach.presentation.live

import androidx.compose.runtime.MutableLongState
import com.elbevo.coach.shared.time.nowMs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Refreshes the screen's current time once per second for as long as it runs. */
internal class LiveTimingScreenNowTicker(
    private val nowState: MutableLongState
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Loops until the coroutine is cancelled at delay; the first update happens at once, not
        // after a second.
        while (true) {
            nowState.longValue = nowMs()
            delay(1000L)
        }
    }
}
