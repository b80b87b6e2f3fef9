/*
 * Adapts SettingsViewModel into a function that takes a PitBoardMode, so a caller can pass mode
 * changes straight to setPitBoardMode.
 */
package com.elbevo.coach

import com.elbevo.coach.presentation.pitboard.PitBoardMode
import com.elbevo.coach.presentation.settings.SettingsViewModel

internal class SetPitBoardModeRef(
    private val receiver: SettingsViewModel,
) : (PitBoardMode) -> Unit {
    override fun invoke(mode: PitBoardMode) {
        receiver.setPitBoardMode(mode)
    }
}
