package com.elbevo.coach.presentation.detail

import com.elbevo.coach.data.remote.RankingPhase

/** Estado da classificação atual de um campeonato. */
sealed interface RankingState {
    data object Idle : RankingState
    data object Loading : RankingState
    /**
     * An empty phase list is still Success, not Error.
     */
    data class Success(val phases: List<RankingPhase>) : RankingState
    data class Error(val message: String) : RankingState
}
