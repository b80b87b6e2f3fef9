/*
 * Serializable reply holding the redeemed session plus a role that is null when absent.
 */
package com.elbevo.coach.session

import kotlinx.serialization.Serializable

@Serializable
data class RedeemInviteResponse(
    val session: RaceSession,
    val role: RaceSessionRole? = null,
)
