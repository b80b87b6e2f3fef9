/*
 * Gives each list position a key by passing the index and its event card to the supplied key
 * function.
 */
package com.elbevo.coach.presentation.events

import com.elbevo.coach.data.remote.EventCard

class EventItemKey(
    private val key: Function2<Int, EventCard, Any>,
    private val items: List<EventCard>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
