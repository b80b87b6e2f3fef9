/*
 * Serializable invite result carrying a code; url and expiresAt default to null when omitted.
 */
package com.elbevo.coach.session

import kotlinx.serialization.Serializable

@Serializable
data class InviteResponse(
    val code: String,
    val url: String? = null,
    val expiresAt: String? = null,
)
