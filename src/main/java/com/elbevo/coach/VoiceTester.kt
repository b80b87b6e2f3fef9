/*
 * A no-argument callback whose every call runs testarVoz on the held view model.
 */
package com.elbevo.coach

import com.elbevo.coach.presentation.settings.SettingsViewModel

internal class VoiceTester(private val viewModel: SettingsViewModel) : () -> Unit { override fun invoke() = viewModel.testarVoz() }
