/*
 * Exposes SettingsViewModel.syncCloud as a no-argument function that forwards each call unchanged.
 */
package com.elbevo.coach

import com.elbevo.coach.presentation.settings.SettingsViewModel

internal class SyncCloudRef(
    private val receiver: SettingsViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.syncCloud()
    }
}
