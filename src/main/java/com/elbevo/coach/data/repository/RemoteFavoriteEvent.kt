/*
 * Serializable favorite event; every field has a default, so each may be absent when decoding.
 */
package com.elbevo.coach.data.repository

import kotlinx.serialization.Serializable

@Serializable
data class RemoteFavoriteEvent(
    val id: String? = null,
    val eventId: String = "",
    val eventData: FavoriteEventData? = null,
    val createdAt: String? = null
)
