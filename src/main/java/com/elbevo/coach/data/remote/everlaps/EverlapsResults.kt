package com.elbevo.coach.data.remote.everlaps

/** Results of an event: header plus its races. */
data class EverlapsResults(
    val eventId: Int,
    val name: String,
    val club: String,
    val track: String,
    val date: String,
    val races: List<EverlapsRace>,
)
