/*
 * One entry in OrganizerDetail.events; every field, date included, is plain text.
 */
package com.elbevo.coach.data.remote

data class OrganizerEvent(
    val date: String,
    val name: String,
    val city: String,
    val eventId: String
)
