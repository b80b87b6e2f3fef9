/*
 * Binds one OrganizerEvent to the open callback, so a click passes on that event's eventId.
 */
package com.elbevo.coach.presentation.organizers

import com.elbevo.coach.data.remote.OrganizerEvent

internal class OrganizerEventClickAction(
    private val onOpenEvent: (String) -> Unit,
    private val event: OrganizerEvent
) : () -> Unit {
    override fun invoke() {
        onOpenEvent(event.eventId)
    }
}
