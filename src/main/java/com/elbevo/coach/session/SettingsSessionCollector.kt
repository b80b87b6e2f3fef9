/*
 * Copies the stored active team session from app settings into view model state on each settings
 * emission.
 */
package com.elbevo.coach.session

import com.elbevo.coach.data.local.AppSettings
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SettingsSessionCollector(
    private val viewModel: RaceSessionViewModel
) : FlowCollector<AppSettings> {
    override suspend fun emit(settings: AppSettings) {
        // The active team always follows settings, but the selection falls back to it only while
        // nothing is selected.
        viewModel._state.update { current ->
            current.copy(
                activeTeamId = settings.activeTeamSessionId,
                selectedId = current.selectedId ?: settings.activeTeamSessionId
            )
        }
    }
}
