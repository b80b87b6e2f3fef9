/*
 * Click handler that reports the live-now state's race class together with the chosen pilot.
 */
package com.elbevo.coach.presentation.selection

import com.elbevo.coach.data.remote.Participant
import com.elbevo.coach.data.remote.RaceClass

internal class LiveNowPilotClick(
    private val onPilotSelected: (RaceClass, Participant) -> Unit,
    private val state: PilotSelectionUiState,
    private val participant: Participant
) : () -> Unit {
    override fun invoke() {
        // The state must be LiveNow, or the cast throws.
        onPilotSelected(
            (state as PilotSelectionUiState.LiveNow).raceClass,
            participant
        )
    }
}
