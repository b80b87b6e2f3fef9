/*
 * Adapts SettingsViewModel into a function that takes a FollowedPilot and hands that same object
 * to removeFollowedPilot.
 */
package com.elbevo.coach

import com.elbevo.coach.data.local.FollowedPilot
import com.elbevo.coach.presentation.settings.SettingsViewModel

internal class RemoveFollowedPilotRef(
    private val receiver: SettingsViewModel,
) : (FollowedPilot) -> Unit {
    override fun invoke(pilot: FollowedPilot) {
        receiver.removeFollowedPilot(pilot)
    }
}
