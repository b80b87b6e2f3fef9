/*
 * A no-argument function value that calls LiveTimingViewModel.forceRefresh on every call.
 */
package com.elbevo.coach

import com.elbevo.coach.presentation.live.LiveTimingViewModel

internal class ForceRefreshRef(
    private val receiver: LiveTimingViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.forceRefresh()
    }
}
