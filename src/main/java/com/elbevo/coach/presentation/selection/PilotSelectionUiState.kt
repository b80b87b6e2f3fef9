/*
 * Screen states for pilot selection: loading, an error message, the class list, a chosen class
 * with its participants, or a live session's participants shown directly.
 */
package com.elbevo.coach.presentation.selection

import com.elbevo.coach.data.remote.Participant
import com.elbevo.coach.data.remote.RaceClass

sealed interface PilotSelectionUiState {
    object Loading : PilotSelectionUiState
    data class ClassSelection(val classes: List<RaceClass>) : PilotSelectionUiState
    data class Error(val message: String) : PilotSelectionUiState
    data class PilotSelection(val selectedClass: RaceClass, val pilots: List<Participant>) : PilotSelectionUiState
    data class LiveNow(val raceClass: RaceClass, val pilots: List<Participant>) : PilotSelectionUiState
}
