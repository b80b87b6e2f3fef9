package com.elbevo.coach.presentation.settings

/**
 * The session is restored first; if restoreSession throws, syncCloud never runs.
 */
private suspend fun SettingsViewModel.restoreSessionAndSync() {
    authRepository.restoreSession()
    syncCloud()
}
