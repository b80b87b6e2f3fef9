/*
 * Peeks the event's snapshot DTO from the service's wsClient and converts it into the domain
 * RaceSnapshot with toRaceSnapshot.
 */
package com.elbevo.coach.service

import com.elbevo.coach.data.remote.toRaceSnapshot
import com.elbevo.coach.domain.model.RaceSnapshot

internal suspend fun PitwallForegroundService.fetchWebSocketSnapshot(eventId: String): RaceSnapshot? {
        val dto = wsClient.peekSnapshot(eventId)
        // A null DTO short-circuits to null, so the mapping runs only when a snapshot exists.
        return dto?.toRaceSnapshot()
    }
