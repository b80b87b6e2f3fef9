/*
 * Adapts the WebSocket client's per-event stream to LiveTimingSource by converting each incoming
 * message with toLiveEvent.
 */
package com.elbevo.coach.data.remote

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ElbeVoLiveTimingSource(private val client: ElbeVoWebSocketClient) : LiveTimingSource {
    override fun stream(eventId: String): Flow<LiveEvent> = client.stream(eventId).map { it.toLiveEvent() }
}
