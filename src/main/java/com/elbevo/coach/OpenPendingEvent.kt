/*
 * Opens the activity's pending event id, if any, through openEventById with the given selection
 * and step state, then clears it so it opens only once.
 */
package com.elbevo.coach

import androidx.compose.runtime.MutableState
import com.elbevo.coach.data.remote.EventCard

internal suspend fun openPendingEvent(
    activity: MainActivity,
    selectedEvent: MutableState<EventCard?>,
    selectedEventId: MutableState<String?>,
    currentStep: MutableState<MainActivity.AppStep>,
) {
    activity.pendingEventId?.let { id ->
        openEventById(selectedEvent, selectedEventId, currentStep, id)
        activity.pendingEventId = null
    }
}
