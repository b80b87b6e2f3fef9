/*
 * Binds one event card to the selection callback; invoking it passes that card.
 */
package com.elbevo.coach.session

import com.elbevo.coach.data.remote.EventCard

internal class TeamPilotEventClick(
    private val onSelectEvent: (EventCard) -> Unit,
    private val event: EventCard
) : () -> Unit {
    override fun invoke() = onSelectEvent(event)
}
