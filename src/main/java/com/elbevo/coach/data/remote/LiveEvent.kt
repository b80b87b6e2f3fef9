package com.elbevo.coach.data.remote

import com.elbevo.coach.domain.model.RaceSnapshot

/** Evento emitido por una fuente de tiempos en vivo. */
sealed interface LiveEvent {
    /** Llegada de un snapshot completo de la carrera. */
    data class Snapshot(val snapshot: RaceSnapshot) : LiveEvent

    /** Cambio de estado de la conexión. */
    data class Status(val connected: Boolean, val detail: String) : LiveEvent
}
