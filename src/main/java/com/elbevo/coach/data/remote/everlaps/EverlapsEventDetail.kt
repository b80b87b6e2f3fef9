package com.elbevo.coach.data.remote.everlaps

/**
 * Details of an event, with its [categories].
 */
data class EverlapsEventDetail(
    val eventId: Int,
    val title: String,
    val organizer: String,
    val location: String,
    val fromDate: String?,
    val toDate: String?,
    val categories: List<EverlapsRace>,
)
