/*
 * One ranking row; only rank is an Int, while points and eventsCount stay text.
 */
package com.elbevo.coach.data.remote

data class RankingEntry(
    val rank: Int,
    val number: String,
    val pilot: String,
    val points: String,
    val locks: String,
    val eventsCount: String
)
