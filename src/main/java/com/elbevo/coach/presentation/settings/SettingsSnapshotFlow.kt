/*
 * Wraps another RaceSnapshot flow, forwarding each item unchanged and in order.
 */
package com.elbevo.coach.presentation.settings

import com.elbevo.coach.domain.model.RaceSnapshot

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsSnapshotFlow(private val source: Flow<RaceSnapshot>) : Flow<RaceSnapshot> {
    override suspend fun collect(collector: FlowCollector<RaceSnapshot>) {
        // Every collect call re-collects source; exceptions propagate to the caller.
        source.collect { snapshot -> collector.emit(snapshot) }
    }
}
