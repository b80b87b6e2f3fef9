/*
 * Wraps PitBoardViewModel so that a FollowMode chosen by a caller is handed to setFollowMode
 * unchanged.
 */
package com.elbevo.coach

import com.elbevo.coach.engine.FollowMode
import com.elbevo.coach.presentation.pitboard.PitBoardViewModel

internal class SetFollowModeRef(
    private val receiver: PitBoardViewModel,
) : (FollowMode) -> Unit {
    override fun invoke(mode: FollowMode) {
        receiver.setFollowMode(mode)
    }
}
