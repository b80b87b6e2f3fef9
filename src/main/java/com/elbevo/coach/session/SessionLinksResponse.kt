/*
 * Holds a list of SessionLink values, which defaults to empty when the "links" field is missing.
 */
package com.elbevo.coach.session

import kotlinx.serialization.Serializable

@Serializable
internal data class SessionLinksResponse(
    val links: List<SessionLink> = emptyList(),
)
