package com.elbevo.coach.presentation.events

import com.elbevo.coach.data.remote.EventCard

class EventItemContentType(private val items: List<EventCard>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Items share no content type; the index is still looked up in the list.
        items[index]
        // Every index yields null, so all items report the same content type.
        return null
    }
}
