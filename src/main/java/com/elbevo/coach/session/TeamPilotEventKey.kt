/*
 * Maps a list index to the item key by looking up the card and applying key.
 */
package com.elbevo.coach.session

import com.elbevo.coach.data.remote.EventCard

internal class TeamPilotEventKey(
    private val key: (EventCard) -> Any,
    private val items: List<EventCard>
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
