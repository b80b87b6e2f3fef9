/*
 * A no-argument function object whose every call forwards to actualizarSaidaDeAudio on the held
 * view model.
 */
package com.elbevo.coach

import com.elbevo.coach.presentation.settings.SettingsViewModel

internal class AudioOutputRefresher(private val viewModel: SettingsViewModel) : () -> Unit { override fun invoke() = viewModel.actualizarSaidaDeAudio() }
