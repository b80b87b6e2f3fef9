/*
 * Decoded sessions payload; an absent sessions field gives an empty list.
 */
package com.elbevo.coach.session

import kotlinx.serialization.Serializable

@Serializable
data class RaceSessionsResponse(val sessions: List<RaceSession> = emptyList())
