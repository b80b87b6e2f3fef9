package com.elbevo.coach.data.remote

/** One row on the Events search list. */
data class EventCard(
    val eventId: String,
    val name: String,
    val organizer: String,
    val organizerId: String,
    val location: String,
    val country: String,
    val dayFrom: String,
    val monthFrom: String,
    val yearFrom: String,
    val liveStatus: LiveStatus = LiveStatus.NONE,
)
