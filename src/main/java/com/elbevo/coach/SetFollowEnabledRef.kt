/*
 * A function value that forwards an enabled flag, true or false, to
 * PitBoardViewModel.setFollowEnabled.
 */
package com.elbevo.coach

import com.elbevo.coach.presentation.pitboard.PitBoardViewModel

internal class SetFollowEnabledRef(
    private val receiver: PitBoardViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setFollowEnabled(enabled)
    }
}
