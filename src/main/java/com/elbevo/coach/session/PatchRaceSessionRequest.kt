/*
 * Serializable partial update of a race session; each field defaults to null, so omitted keys
 * still decode.
 */
package com.elbevo.coach.session

import kotlinx.serialization.Serializable

@Serializable
data class PatchRaceSessionRequest(
    val sessionName: String? = null,
    val elbevoEventId: String? = null,
    val pilotName: String? = null,
    val transponder: String? = null,
)
