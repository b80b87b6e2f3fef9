/*
 * Serializable invite request for a race-session role, defaulting to one use valid for 24 hours.
 */
package com.elbevo.coach.session

import kotlinx.serialization.Serializable

@Serializable
data class InviteRequest(
    val role: RaceSessionRole,
    val maxUses: Int = 1,
    val validHours: Int = 24,
)
