/*
 * Adapts SettingsViewModel.updateAvatar into a function value, and passes a null avatar through as
 * is.
 */
package com.elbevo.coach

import com.elbevo.coach.presentation.settings.SettingsViewModel

internal class UpdateAvatarRef(
    private val receiver: SettingsViewModel,
) : (String?) -> Unit {
    override fun invoke(avatar: String?) {
        receiver.updateAvatar(avatar)
    }
}
