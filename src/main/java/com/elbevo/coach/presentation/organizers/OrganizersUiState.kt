/*
 * Represents the organizer list screen as loading, an error message, or loaded organizer cards
 * paired with a hasMore flag.
 */
package com.elbevo.coach.presentation.organizers

import com.elbevo.coach.data.remote.OrganizerCard

sealed interface OrganizersUiState {
    data object Loading : OrganizersUiState
    data class Success(
        val organizers: List<OrganizerCard>,
        val hasMore: Boolean,
    ) : OrganizersUiState
    data class Error(val message: String) : OrganizersUiState
}
