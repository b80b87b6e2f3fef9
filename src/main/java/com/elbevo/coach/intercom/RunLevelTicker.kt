/*
 * Refreshes room state every 120 ms while the coroutine is active, and stops at the first tick
 * where the room is not connected.
 */
package com.elbevo.coach.intercom

import io.livekit.android.room.Room

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun IntercomEngine.runLevelTicker(room: Room) {
    while (currentCoroutineContext().isActive) {
        delay(120)
        if (room.state != Room.State.CONNECTED) break
        updateRoomState(room)
    }
}
