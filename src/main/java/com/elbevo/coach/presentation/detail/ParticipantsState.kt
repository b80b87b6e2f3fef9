package com.elbevo.coach.presentation.detail

import com.elbevo.coach.data.remote.Participant

/** Estado da lista de participantes de um campeonato. */
sealed interface ParticipantsState {
    data object Idle : ParticipantsState
    data object Loading : ParticipantsState
    /**
     * Success may hold an empty list; nothing here requires a participant.
     */
    data class Success(val participants: List<Participant>) : ParticipantsState
    data class Error(val message: String) : ParticipantsState
}
