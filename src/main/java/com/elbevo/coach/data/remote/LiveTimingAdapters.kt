package com.elbevo.coach.data.remote

import com.elbevo.coach.data.dto.EventDto
import com.elbevo.coach.data.dto.elbeVoCarNumber

/** Resumen de la tanda activa: nombre de sesión y participantes. */
fun EventDto.toLiveNow(): LiveNow {
    val header = toRaceSnapshot().header
    // The number stays blank unless elbeVoCarNumber is positive; a blank pilot falls back to first
    // and last name, joined and trimmed.
    val participants = data.map { c ->
        Participant(
            carNumber = elbeVoCarNumber(c.vehicle, c.pilotNumber).takeIf { it > 0 }?.toString() ?: "",
            name = c.pilot.ifBlank { listOf(c.firstName, c.lastName).joinToString(" ").trim() },
            transponder = c.transponder,
            club = c.club,
            country = c.country,
        )
    }
    // A blank session name falls back to the event name.
    return LiveNow(
        sessionName = header.sessionName.ifBlank { header.eventName },
        participants = participants,
    )
}

/** Adapta un [ElbeVoWebSocketClient.Event] al contrato de dominio [LiveEvent]. */
internal fun ElbeVoWebSocketClient.Event.toLiveEvent(): LiveEvent = when (this) {
    is ElbeVoWebSocketClient.Event.Snapshot -> LiveEvent.Snapshot(dto.toRaceSnapshot())
    is ElbeVoWebSocketClient.Event.Status -> LiveEvent.Status(connected, detail)
}
