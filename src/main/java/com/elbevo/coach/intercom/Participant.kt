package com.elbevo.coach.intercom

/** Uno de la sala. */
data class Participant(
    val identity: String,
    val name: String,
    val role: IntercomRole,
    val speaking: Boolean = false,
    val micMuted: Boolean = true,
    val audioLevel: Float = 0f,
)
