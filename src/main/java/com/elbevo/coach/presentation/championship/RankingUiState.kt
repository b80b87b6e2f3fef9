/*
 * A single championship ranking request is idle, loading, loaded or failed with a message.
 */
package com.elbevo.coach.presentation.championship

import com.elbevo.coach.data.remote.ChampionshipRanking

sealed interface RankingUiState {
    data object Idle : RankingUiState
    data object Loading : RankingUiState
    data class Success(val ranking: ChampionshipRanking) : RankingUiState
    data class Error(val message: String) : RankingUiState
}
