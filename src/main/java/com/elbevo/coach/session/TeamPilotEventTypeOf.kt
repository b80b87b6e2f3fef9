/*
 * Maps a list index to the content type of the card at that index.
 */
package com.elbevo.coach.session

import com.elbevo.coach.data.remote.EventCard

internal class TeamPilotEventTypeOf(
    private val contentType: (EventCard) -> Any?,
    private val items: List<EventCard>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
