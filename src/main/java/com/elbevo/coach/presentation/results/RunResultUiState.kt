/*
 * Loading, success and error states of a run result; Success carries the lap matrix, Error a
 * message.
 */
package com.elbevo.coach.presentation.results

import com.elbevo.coach.data.remote.LapMatrix

/**
 * UI states for a run result.
 */
sealed interface RunResultUiState {
    data object Loading : RunResultUiState
    data class Success(val matrix: LapMatrix) : RunResultUiState
    data class Error(val message: String) : RunResultUiState
}
