/*
 * Adapts SettingsViewModel to a ThemeMode consumer; each call hands the mode to setThemeMode.
 */
package com.elbevo.coach

import com.elbevo.coach.presentation.settings.SettingsViewModel
import com.elbevo.coach.presentation.theme.ThemeMode

internal class ThemeModeSetter(private val viewModel: SettingsViewModel) : (ThemeMode) -> Unit { override fun invoke(themeMode: ThemeMode) { viewModel.setThemeMode(themeMode) } }
