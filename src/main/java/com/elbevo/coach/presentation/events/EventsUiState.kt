/*
 * Models the Events screen as one of three states: loading, an error with its message, or loaded
 * events with a more-pages flag and live session names keyed by event id.
 */
package com.elbevo.coach.presentation.events

import com.elbevo.coach.data.remote.EventCard

/**
 * Modelo de UI da tela de Eventos.
 */
sealed interface EventsUiState {
    data object Loading : EventsUiState
    data class Error(val message: String) : EventsUiState
    data class Success(
        val events: List<EventCard>,
        val hasMore: Boolean = false,
        val liveNow: Map<String, String> = emptyMap(),
    ) : EventsUiState
}
