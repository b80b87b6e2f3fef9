package com.elbevo.coach.data.remote

/**
 * A championship detail: its title, its events and its rankings.
 */
data class ChampionshipRanking(
    val title: String,
    val events: List<ChampionshipEvent>,
    val rankings: List<RankingEntry>,
)
