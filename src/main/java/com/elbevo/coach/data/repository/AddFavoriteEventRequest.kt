/*
 * Serializable request holding an event id and optional event details; defaults let decoding
 * succeed without either field.
 */
package com.elbevo.coach.data.repository

import kotlinx.serialization.Serializable

@Serializable
data class AddFavoriteEventRequest(
    val eventId: String = "",
    val eventData: FavoriteEventData? = null
)
