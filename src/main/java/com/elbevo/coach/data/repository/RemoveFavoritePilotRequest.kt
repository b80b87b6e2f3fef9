package com.elbevo.coach.data.repository

import kotlinx.serialization.Serializable

/** Body of DELETE /user/favorites/pilots: the pilot by name, transponder or both. */
@Serializable
data class RemoveFavoritePilotRequest(
    val pilotName: String? = null,
    val transponder: String? = null,
)
