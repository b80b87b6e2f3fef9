/*
 * Adapts SettingsViewModel to a Float consumer passing each rate to setTtsRate.
 */
package com.elbevo.coach

import com.elbevo.coach.presentation.settings.SettingsViewModel

internal class TtsRateSetter(private val viewModel: SettingsViewModel) : (Float) -> Unit { override fun invoke(rate: Float) { viewModel.setTtsRate(rate) } }
