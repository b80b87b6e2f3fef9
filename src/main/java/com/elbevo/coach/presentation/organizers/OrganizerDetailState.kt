/*
 * Holds the organizer detail screen's state as one of four cases: idle, loading, a loaded detail,
 * or an error message.
 */
package com.elbevo.coach.presentation.organizers

import com.elbevo.coach.data.remote.OrganizerDetail

sealed interface OrganizerDetailState {
    data object Idle : OrganizerDetailState
    data object Loading : OrganizerDetailState
    data class Success(val detail: OrganizerDetail) : OrganizerDetailState
    data class Error(val message: String) : OrganizerDetailState
}
