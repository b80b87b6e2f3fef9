/*
 * Adapts SettingsViewModel to a Boolean consumer that passes each value to setTtsEnabled.
 */
package com.elbevo.coach

import com.elbevo.coach.presentation.settings.SettingsViewModel

internal class TtsEnabledSetter(private val viewModel: SettingsViewModel) : (Boolean) -> Unit { override fun invoke(enabled: Boolean) { viewModel.setTtsEnabled(enabled) } }
