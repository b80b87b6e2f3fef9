package com.elbevo.coach.data.local

import kotlinx.serialization.Serializable

/**
 * Ein Pilot, dem gefolgt wird: Name, Startnummer und die ihm zugeordneten
 * Schluessel. [keys] ist ein Set, weil ein Pilot mehrere Schluessel haben kann.
 */
@Serializable
data class FollowedPilot(
    val name: String = "",
    val carNumber: Int = 0,
    val keys: Set<String> = emptySet()
)
