/*
 * Adapts an intercom state stream into a participant stream by emitting only each state's
 * participants list downstream.
 */
package com.elbevo.coach.session

import com.elbevo.coach.intercom.IntercomState
import com.elbevo.coach.intercom.Participant
import kotlinx.coroutines.flow.FlowCollector

internal class ParticipantsCollector(
    private val collector: FlowCollector<List<Participant>>
) : FlowCollector<IntercomState> {
    override suspend fun emit(value: IntercomState) {
        collector.emit(value.participants)
    }
}
