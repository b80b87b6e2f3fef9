/*
 * Serializable payload bundling a success flag, optional AppSettings, country ids, and remote
 * favorite pilots and events.
 */
package com.elbevo.coach.data.repository

import com.elbevo.coach.data.local.AppSettings
import kotlinx.serialization.Serializable

/**
 * An absent success field decodes as true, not false, and absent lists decode as empty.
 */
@Serializable
data class UserSyncResponse(
    val success: Boolean = true,
    val settings: AppSettings? = null,
    val lastCountryIds: List<String> = emptyList(),
    val favoritePilots: List<RemoteFavoritePilot> = emptyList(),
    val favoriteEvents: List<RemoteFavoriteEvent> = emptyList()
)
