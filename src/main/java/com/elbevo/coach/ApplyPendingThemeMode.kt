/*
 * Hands the activity's pending theme mode to setThemeMode, then clears it so it applies once; null
 * does nothing.
 */
package com.elbevo.coach

import com.elbevo.coach.presentation.settings.SettingsViewModel

internal suspend fun applyPendingThemeMode(activity: MainActivity, model: SettingsViewModel) {
    activity.pendingThemeMode?.let {
        model.setThemeMode(it)
        activity.pendingThemeMode = null
    }
}
