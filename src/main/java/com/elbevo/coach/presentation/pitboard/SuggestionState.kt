/*
 * Describes the progress of sending a suggestion, and Failed carries the error message.
 */
package com.elbevo.coach.presentation.pitboard

sealed interface SuggestionState {
    object Idle : SuggestionState
    object Sending : SuggestionState
    object Sent : SuggestionState
    data class Failed(val message: String) : SuggestionState
}
