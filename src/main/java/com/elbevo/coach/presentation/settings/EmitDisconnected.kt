/*
 * Lets a ConnectionState collector emit DISCONNECTED, suspending until the downstream collector
 * returns.
 */
package com.elbevo.coach.presentation.settings

import com.elbevo.coach.data.repository.ConnectionState

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<ConnectionState>.emitDisconnected() {
    emit(ConnectionState.DISCONNECTED)
}
