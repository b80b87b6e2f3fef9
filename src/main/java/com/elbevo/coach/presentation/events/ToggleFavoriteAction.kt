/*
 * Click action that passes its one event to the view model's toggleFavoriteEvent.
 */
package com.elbevo.coach.presentation.events

import com.elbevo.coach.data.remote.EventCard
import kotlin.Unit

internal class ToggleFavoriteAction(
    private val viewModel: EventsViewModel,
    private val event: EventCard,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.toggleFavoriteEvent(event)
    }
}
