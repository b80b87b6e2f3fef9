package com.elbevo.coach.data.remote

/** Championship card list entry. */
data class ChampionshipCard(
    val championshipId: String,
    val name: String,
    val organizer: String,
    val eventsMeta: String,
    val country: String,
    val isActive: Boolean,
    val hasRanking: Boolean,
)
