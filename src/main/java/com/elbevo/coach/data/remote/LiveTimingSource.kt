package com.elbevo.coach.data.remote

import kotlinx.coroutines.flow.Flow

/** Fuente para el cronometraje en vivo. */
interface LiveTimingSource {
    /**
     * Emits snapshots and connection status changes for the given event.
     */
    fun stream(eventId: String): Flow<LiveEvent>
}
