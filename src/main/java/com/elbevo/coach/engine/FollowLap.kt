package com.elbevo.coach.engine

/**
 * Dados mínimos de uma volta para montar o anúncio do Follow.
 */
data class FollowLap(
    val key: String,
    val carNumber: Int,
    val pilotName: String,
    val position: Int,
    val lapNumber: Int,
    val lapSec: Double,
    val gapToFrontSec: Double?,
    val isLeader: Boolean,
)
