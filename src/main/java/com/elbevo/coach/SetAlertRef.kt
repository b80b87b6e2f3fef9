/*
 * A two-argument function that forwards a LiveAlertType and its on/off flag, in that order, to
 * PitBoardViewModel.setAlert.
 */
package com.elbevo.coach

import com.elbevo.coach.engine.LiveAlertType
import com.elbevo.coach.presentation.pitboard.PitBoardViewModel

internal class SetAlertRef(
    private val receiver: PitBoardViewModel,
) : (LiveAlertType, Boolean) -> Unit {
    override fun invoke(type: LiveAlertType, enabled: Boolean) {
        receiver.setAlert(type, enabled)
    }
}
