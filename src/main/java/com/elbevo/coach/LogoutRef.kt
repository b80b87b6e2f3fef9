/*
 * Turns SettingsViewModel.logout into a no-argument function value that forwards each call
 * directly.
 */
package com.elbevo.coach

import com.elbevo.coach.presentation.settings.SettingsViewModel

internal class LogoutRef(
    private val receiver: SettingsViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.logout()
    }
}
