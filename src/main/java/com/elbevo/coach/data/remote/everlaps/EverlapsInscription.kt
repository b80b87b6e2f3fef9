package com.elbevo.coach.data.remote.everlaps

/**
 * Inscrição (piloto) de um heat.
 */
data class EverlapsInscription(
    val name: String,
    val surname: String,
    val nick: String,
    val club: String,
    val country: String,
)
