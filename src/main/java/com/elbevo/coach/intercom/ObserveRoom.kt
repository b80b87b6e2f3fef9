/*
 * Suspends while collecting the room's events through a collector tagged with generation.
 */
package com.elbevo.coach.intercom

import io.livekit.android.room.Room

internal suspend fun IntercomEngine.observeRoom(room: Room, generation: Int) {
    room.events.events.collect(RoomEventCollector(generation, this, room))
}
