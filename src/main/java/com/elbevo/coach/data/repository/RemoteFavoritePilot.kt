package com.elbevo.coach.data.repository

import kotlinx.serialization.Serializable

/** A favourite pilot as GET /user/sync lists it. */
@Serializable
data class RemoteFavoritePilot(
    val id: String? = null,
    val pilotName: String = "",
    val transponder: String = "",
    val club: String = "",
)
