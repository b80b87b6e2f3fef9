/*
 * Forwards a rival name to SettingsViewModel.setRival, and passes null through unchanged.
 */
package com.elbevo.coach

import com.elbevo.coach.presentation.settings.SettingsViewModel

internal class SetRivalRef(
    private val receiver: SettingsViewModel,
) : (String?) -> Unit {
    override fun invoke(name: String?) {
        receiver.setRival(name)
    }
}
