package com.elbevo.coach.session

import kotlinx.serialization.Serializable

/**
 * LiveKit access token plus the server URL and room to join with it.
 *
 * [expiresAt] defaults to `0` and [role] to `null` when the response omits them.
 */
@Serializable
data class LiveKitTokenResponse(
    val livekitToken: String,
    val url: String,
    val roomName: String,
    val expiresAt: Long = 0L,
    val role: RaceSessionRole? = null,
)
