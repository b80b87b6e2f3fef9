package com.elbevo.coach.data.local

import kotlinx.serialization.Serializable

/**
 * When savedAt is missing from serialized data, decoding fills in the current time.
 */
@Serializable
data class FavoriteEventEntity(
    val eventId: String,
    val name: String = "",
    val organizer: String = "",
    val location: String = "",
    val country: String = "",
    val dayFrom: String = "",
    val monthFrom: String = "",
    val yearFrom: String = "",
    val savedAt: Long = System.currentTimeMillis()
)
