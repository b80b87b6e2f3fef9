package com.elbevo.coach.data.remote

/** One ranking/standings row. */
data class RankingRow(
    val rank: String,
    val carNumber: String,
    val driver: String,
    /** Primary laps-or-points value. */
    val lapsOrPoints: String,
    /** Secondary points-system info. */
    val pointsInfo: String,
    val total: String,
    val best: String,
    val heats: List<Pair<String, String>>,
    /** Overall metadata. */
    val country: String = "",
    val heatInfo: String = "",
    /** Per-heat breakdown; empty by default. */
    val heatDetails: List<RankingHeat> = emptyList(),
)
