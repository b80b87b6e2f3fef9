/*
 * Takes a settings view model and returns at once without using it.
 */
package com.elbevo.coach

import com.elbevo.coach.presentation.settings.SettingsViewModel

internal suspend fun noOpSettingsTask(settingsViewModel: SettingsViewModel) {
    Unit
}
