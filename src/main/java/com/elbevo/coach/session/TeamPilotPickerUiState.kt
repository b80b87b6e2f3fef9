package com.elbevo.coach.session

import com.elbevo.coach.data.remote.EventCard

/** Estado do picker evento→piloto. */
data class TeamPilotPickerUiState(
    val step: TeamPilotPickerStep = TeamPilotPickerStep.EVENT,
    val eventQuery: String = "",
    /** Carregamento da busca de eventos. */
    val eventLoading: Boolean = false,
    val eventResults: List<EventCard> = emptyList(),
    /** Busca de eventos concluída sem resultados. */
    val eventEmpty: Boolean = false,
    /** Mensagem de erro da busca de eventos. */
    val eventError: String? = null,
    /** Aviso não-bloqueante exibido junto aos resultados. */
    val approximateNotice: String? = null,

    val selectedEvent: EventCard? = null,
    val pilotQuery: String = "",
    val participantLoading: Boolean = false,
    val participants: List<ClassParticipant> = emptyList(),
    val participantEmpty: Boolean = false,
    val participantError: String? = null,
)
