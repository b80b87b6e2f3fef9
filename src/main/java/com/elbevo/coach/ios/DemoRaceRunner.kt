package com.elbevo.coach.ios

import com.elbevo.coach.data.remote.DemoRaceSource
import com.elbevo.coach.data.remote.toRaceSnapshot
import com.elbevo.coach.domain.model.RaceSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Demo race for the iOS bridge.
 *
 * Collects the [DemoRaceSource] flow on its own scope, hands each event
 * over as a [RaceSnapshot] and calls `onDone` when the stream ends,
 * fails or is cancelled.
 */
class DemoRaceRunner(
    private val myName: String? = null,
    private val seed: Int = 31,
) {
    private var scope: CoroutineScope? = null
    private var job: Job? = null

    fun start(
        onSnapshot: (RaceSnapshot) -> Unit,
        onDone: () -> Unit,
    ) {
        // Cancels any earlier run first; that run's finally block still calls its own onDone.
        stop()
        // A fresh scope per run, because stop() cancels the old one and a cancelled scope cannot
        // launch again.
        val newScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        scope = newScope
        job = newScope.launch {
            try {
                DemoRaceSource(seed).stream(myName, seed).collect { snapshotDto ->
                    onSnapshot(snapshotDto.toRaceSnapshot())
                }
            } finally {
                // Runs on normal end, on an exception and on cancellation, so onDone fires once
                // per start.
                onDone()
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        scope?.cancel()
        scope = null
    }
}
