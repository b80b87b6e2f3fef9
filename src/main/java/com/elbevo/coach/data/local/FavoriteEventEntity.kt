/*
 * Holds one saved event as a row of the favorite_events table, keyed by eventId, with its start
 * date kept as three separate strings.
 */
package com.elbevo.coach.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * Because savedAt is a default argument, it records when this object was built, not when Room
 * inserts it.
 */
@Serializable
@Entity(tableName = "favorite_events")
data class FavoriteEventEntity(
    @PrimaryKey val eventId: String,
    val name: String = "",
    val organizer: String = "",
    val location: String = "",
    val country: String = "",
    val dayFrom: String = "",
    val monthFrom: String = "",
    val yearFrom: String = "",
    val savedAt: Long = System.currentTimeMillis()
)
