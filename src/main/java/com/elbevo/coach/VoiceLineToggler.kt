/*
 * Adapts SettingsViewModel to a two-argument callback that forwards each LinhaDaVoz and its
 * enabled flag to alternarLinhaDaVoz.
 */
package com.elbevo.coach

import com.elbevo.coach.presentation.settings.LinhaDaVoz
import com.elbevo.coach.presentation.settings.SettingsViewModel

internal class VoiceLineToggler(private val viewModel: SettingsViewModel) : (LinhaDaVoz, Boolean) -> Unit { override fun invoke(line: LinhaDaVoz, enabled: Boolean) { viewModel.alternarLinhaDaVoz(line, enabled) } }
