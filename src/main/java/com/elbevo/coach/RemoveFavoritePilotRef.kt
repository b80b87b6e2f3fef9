/*
 * Wraps a SettingsViewModel so that calling it with a pilot name removes that favorite pilot.
 */
package com.elbevo.coach

import com.elbevo.coach.presentation.settings.SettingsViewModel

internal class RemoveFavoritePilotRef(
    private val receiver: SettingsViewModel,
) : (String) -> Unit {
    override fun invoke(name: String) {
        receiver.removeFavoritePilot(name)
    }
}
