/*
 * Calls refreshAccount on the settings model only while a session is present; a null session does
 * nothing.
 */
package com.elbevo.coach

import androidx.compose.runtime.State
import com.elbevo.coach.auth.Session
import com.elbevo.coach.presentation.settings.SettingsViewModel

internal suspend fun refreshAccountIfSignedIn(
    model: SettingsViewModel,
    sessionState: State<Session?>,
) {
    sessionState.value?.let { model.refreshAccount() }
}
