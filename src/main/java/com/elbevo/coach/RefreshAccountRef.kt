/*
 * Exposes SettingsViewModel.refreshAccount as a no-argument function, and each call runs it once.
 */
package com.elbevo.coach

import com.elbevo.coach.presentation.settings.SettingsViewModel

internal class RefreshAccountRef(
    private val receiver: SettingsViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.refreshAccount()
    }
}
