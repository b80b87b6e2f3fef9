package com.elbevo.coach

import com.elbevo.coach.presentation.settings.SettingsViewModel

/**
 * Each call asks the view model to refresh the audio output again.
 */
private class AudioOutputRefresher(private val viewModel: SettingsViewModel) : () -> Unit { override fun invoke() = viewModel.actualizarSaidaDeAudio() }
