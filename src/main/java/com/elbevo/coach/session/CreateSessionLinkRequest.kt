/*
 * Serializable request body naming the target session through a required toSessionId.
 */
package com.elbevo.coach.session

import kotlinx.serialization.Serializable

@Serializable
data class CreateSessionLinkRequest(
    val toSessionId: String
)
