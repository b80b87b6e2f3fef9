/*
 * Holds the schedule's load progress as one of four cases: idle, loading, the loaded days, or an
 * error message.
 */
package com.elbevo.coach.presentation.detail

import com.elbevo.coach.data.remote.ScheduleDay

/** Estado da programação de um campeonato. */
sealed interface ScheduleState {
    data object Idle : ScheduleState
    data object Loading : ScheduleState
    data class Success(val days: List<ScheduleDay>) : ScheduleState
    data class Error(val message: String) : ScheduleState
}
