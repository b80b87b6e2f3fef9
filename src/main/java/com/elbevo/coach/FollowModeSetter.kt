/*
 * Adapts SettingsViewModel to a FollowMode consumer; each call hands the mode to
 * setModoDasPassagens.
 */
package com.elbevo.coach

import com.elbevo.coach.engine.FollowMode
import com.elbevo.coach.presentation.settings.SettingsViewModel

internal class FollowModeSetter(private val viewModel: SettingsViewModel) : (FollowMode) -> Unit { override fun invoke(mode: FollowMode) { viewModel.setModoDasPassagens(mode) } }
