/*
 * Holds one championship event row as plain strings, collected in ChampionshipRanking.events.
 */
package com.elbevo.coach.data.remote

data class ChampionshipEvent(
    val number: String,
    val name: String,
    val date: String,
    val processed: String,
    val counted: String,
)
