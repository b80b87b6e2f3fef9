package com.elbevo.coach.presentation.events

import com.elbevo.coach.data.remote.EventCard
import kotlin.Unit

/**
 * The section flag is fixed at construction. Callers rebuild this action whenever the section or
 * either callback changes.
 */
internal class SelectEventAction(
    private val isLiveSection: Boolean,
    private val onGoLive: Function1<EventCard, Unit>,
    private val event: EventCard,
    private val onEventSelected: Function1<EventCard, Unit>,
) : Function0<Unit> {
    override fun invoke() {
        // Events in the live section open the live view instead of the details.
        (if (isLiveSection) onGoLive else onEventSelected).invoke(event)
    }
}
