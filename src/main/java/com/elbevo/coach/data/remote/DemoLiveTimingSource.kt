package com.elbevo.coach.data.remote

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * [LiveTimingSource] backed by a [DemoRaceSource]: emits a demo status first, then one
 * snapshot per event produced by the demo source.
 */
class DemoLiveTimingSource(
    private val source: DemoRaceSource,
    private val myName: String?,
    private val seed: Int,
) : LiveTimingSource {
    override fun stream(eventId: String): Flow<LiveEvent> = flow {
        // The status always comes before any snapshot, and each new collector restarts the demo
        // from here.
        emit(LiveEvent.Status(true, "demo"))
        source.stream(myName, seed).collect { dto ->
            emit(LiveEvent.Snapshot(dto.toRaceSnapshot()))
        }
    }
}
