/*
 * Exposes the participant lists of an intercom state flow as a cold flow, so nothing runs until it
 * is collected.
 */
package com.elbevo.coach.session

import com.elbevo.coach.intercom.IntercomState
import com.elbevo.coach.intercom.Participant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ParticipantsFlow(
    private val upstream: Flow<IntercomState>
) : Flow<List<Participant>> {
    override suspend fun collect(collector: FlowCollector<List<Participant>>) {
        // Each collect call starts a fresh upstream collection through a new adapter.
        upstream.collect(ParticipantsCollector(collector))
    }
}
