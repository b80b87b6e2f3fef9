package com.elbevo.coach.data.remote.liverc

/** Dados de uma corrida ao vivo. */
data class LiveRcRaceData(
    val className: String,
    val raceStatus: String,
    val raceLength: String,
    val roundNumber: String,
    val roundType: String,
    val eventName: String,
    val heatNumber: String,
    val totalHeats: String = "",
)
