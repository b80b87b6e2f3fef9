/*
 * Writes each emitted output device, which may be null, into the engine state and leaves every
 * other state field unchanged.
 */
package com.elbevo.coach.intercom

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class OutputCollector(
    private val engine: IntercomEngine
) : FlowCollector<String?> {
    override suspend fun emit(output: String?) {
        engine._state.update { estado ->
            estado.copy(
                outputDevice = output
            )
        }
    }
}
