/*
 * Adapts SettingsViewModel to a PitBoardMode consumer; each call hands the mode to
 * setPitBoardMode.
 */
package com.elbevo.coach

import com.elbevo.coach.presentation.pitboard.PitBoardMode
import com.elbevo.coach.presentation.settings.SettingsViewModel

internal class PitBoardModeSetter(private val viewModel: SettingsViewModel) : (PitBoardMode) -> Unit { override fun invoke(mode: PitBoardMode) { viewModel.setPitBoardMode(mode) } }
