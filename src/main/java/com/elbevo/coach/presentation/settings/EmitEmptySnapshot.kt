/*
 * Emits null into a nullable RaceSnapshot collector; suspends until the collector returns.
 */
package com.elbevo.coach.presentation.settings

import com.elbevo.coach.domain.model.RaceSnapshot

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<RaceSnapshot?>.emitEmptySnapshot() {
    emit(null)
}
