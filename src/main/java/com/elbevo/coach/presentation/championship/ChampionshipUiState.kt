/*
 * The championship list screen can be loading, showing a list with a flag for further pages, or
 * showing an error message.
 */
package com.elbevo.coach.presentation.championship

import com.elbevo.coach.data.remote.ChampionshipCard

sealed interface ChampionshipUiState {
    data object Loading : ChampionshipUiState
    data class Success(
        val championships: List<ChampionshipCard>,
        val hasMore: Boolean = false
    ) : ChampionshipUiState
    data class Error(val message: String) : ChampionshipUiState
}
