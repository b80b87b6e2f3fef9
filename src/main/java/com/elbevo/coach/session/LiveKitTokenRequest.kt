package com.elbevo.coach.session

import kotlinx.serialization.Serializable

/**
 * Request for a LiveKit participant token.
 */
@Serializable
data class LiveKitTokenRequest(val role: RaceSessionRole? = null)
