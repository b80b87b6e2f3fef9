package com.elbevo.coach.session

import kotlinx.serialization.Serializable

/**
 * Only elbevoEventId is required; omitted optional fields decode as null.
 */
@Serializable
data class CreateRaceSessionRequest(
    val elbevoEventId: String,
    val sessionName: String? = null,
    val pilotName: String? = null,
    val transponder: String? = null
)
