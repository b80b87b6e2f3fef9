/*
 * A suspending block, run with a CoroutineScope (as a LaunchedEffect block), that asks EventDetailViewModel to load
 * the event captured at construction, identified only by its eventId.
 */
package com.elbevo.coach

import com.elbevo.coach.data.remote.EventCard
import com.elbevo.coach.presentation.detail.EventDetailViewModel

import kotlinx.coroutines.CoroutineScope

internal class LoadEventRef(
    private val detailViewModel: EventDetailViewModel,
    private val event: EventCard,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        detailViewModel.loadEvent(event.eventId)
    }
}
