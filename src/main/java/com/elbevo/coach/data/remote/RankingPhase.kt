package com.elbevo.coach.data.remote

/** One ranking table belonging to a phase. */
data class RankingPhase(val reportType: String, val title: String, val columns: List<String>, val rows: List<RankingRow>)
