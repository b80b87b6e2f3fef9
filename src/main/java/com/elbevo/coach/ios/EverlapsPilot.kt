package com.elbevo.coach.ios

/** Entrada de la lista de pilotos. */
data class EverlapsPilot(
    val uid: Long,
    val nick: String,
    val carNumber: Int,
    val transponder: String,
)
