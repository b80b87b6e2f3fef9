/*
 * A no-argument function value that calls LiveTimingViewModel.clearRefreshMessage each time it
 * runs.
 */
package com.elbevo.coach

import com.elbevo.coach.presentation.live.LiveTimingViewModel

internal class ClearRefreshMessageRef(
    private val receiver: LiveTimingViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.clearRefreshMessage()
    }
}
