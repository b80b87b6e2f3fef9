package com.elbevo.coach.data.local

import kotlinx.coroutines.flow.Flow

interface FavoritePilotDao {
    fun getAllFavorites(): Flow<List<FavoritePilotEntity>>

    /**
     * A one-time snapshot, unlike getAllFavorites, which returns a Flow.
     */
    suspend fun getAllFavoritesList(): List<FavoritePilotEntity>

    suspend fun addFavorite(pilot: FavoritePilotEntity)

    suspend fun insertAll(pilots: List<FavoritePilotEntity>)

    suspend fun removeFavorite(pilot: FavoritePilotEntity)

    suspend fun removeByNameOrTransponder(name: String, transponder: String)

    suspend fun deleteById(id: String)

    /**
     * Does not suspend; the answer arrives through the returned Flow.
     */
    fun isFavorite(name: String, transponder: String): Flow<Boolean>
}
