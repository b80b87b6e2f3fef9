package com.elbevo.coach.data.remote

/**
 * Detail of one organizer; elbeVoEvents is text, unlike OrganizerCard's numeric eventsCount.
 */
data class OrganizerDetail(
    val organizerId: String,
    val name: String,
    val organization: String,
    val location: String,
    val trackType: String,
    val elbeVoEvents: String,
    val contacts: List<String>,
    val events: List<OrganizerEvent>,
    val championships: List<String>
)
