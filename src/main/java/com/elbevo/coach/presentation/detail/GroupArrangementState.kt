/*
 * Tracks group arrangement loading: Idle before any request starts, then Loading, ending in a
 * phase list or an error message.
 */
package com.elbevo.coach.presentation.detail

import com.elbevo.coach.data.remote.GroupArrangementPhase

sealed interface GroupArrangementState {
    data object Idle : GroupArrangementState
    data object Loading : GroupArrangementState
    data class Success(val phases: List<GroupArrangementPhase>) : GroupArrangementState
    data class Error(val message: String) : GroupArrangementState
}
