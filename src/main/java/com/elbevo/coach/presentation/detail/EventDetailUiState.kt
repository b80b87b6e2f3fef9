/*
 * Models the event detail screen as one of three states: loading, loaded race classes, or an error
 * message.
 */
package com.elbevo.coach.presentation.detail

import com.elbevo.coach.data.remote.RaceClass

sealed interface EventDetailUiState {
    data object Loading : EventDetailUiState
    data class Success(val classes: List<RaceClass>) : EventDetailUiState
    data class Error(val message: String) : EventDetailUiState
}
