/*
 * One heat's ranking figures, kept as text, plus a counted flag.
 */
package com.elbevo.coach.data.remote

data class RankingHeat(
    val heat: String,
    val counted: Boolean,
    val laps: String,
    val total: String,
    val best: String,
    val average: String,
    val points: String,
)
