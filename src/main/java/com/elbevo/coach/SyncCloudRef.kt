/*
 * Exposes SettingsViewModel.syncCloud as a no-argument function that forwards each call unchanged.
 */
package com.elbevo.coach

import com.elbevo.coach.presentation.settings.SettingsViewModel

private class SyncCloudRef(
    private val receiver: SettingsViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.syncCloud()
    }
}
