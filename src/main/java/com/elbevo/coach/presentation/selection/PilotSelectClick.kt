/*
 * Click handler that reports the pilot-selection state's selected class together with the chosen
 * pilot.
 */
package com.elbevo.coach.presentation.selection

import com.elbevo.coach.data.remote.Participant
import com.elbevo.coach.data.remote.RaceClass

internal class PilotSelectClick(
    private val onPilotSelected: (RaceClass, Participant) -> Unit,
    private val state: PilotSelectionUiState,
    private val participant: Participant
) : () -> Unit {
    override fun invoke() {
        // The state must be PilotSelection, or the cast throws.
        onPilotSelected(
            (state as PilotSelectionUiState.PilotSelection).selectedClass,
            participant
        )
    }
}
