/*
 * Serializable team payload: omitted names decode as empty strings, while event ID, owner email
 * and transponder decode as null.
 */
package com.elbevo.coach.admin

import kotlinx.serialization.Serializable

@Serializable
data class CreateTeamRequest(
    val teamName: String = "",
    val pilotName: String = "",
    val elbevoEventId: String? = null,
    val ownerEmail: String? = null,
    val transponder: String? = null,
)
