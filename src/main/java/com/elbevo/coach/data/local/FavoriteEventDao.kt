/*
 * Room access to saved favorite events: reactive reads as Flows plus suspend writes keyed by
 * eventId.
 */
package com.elbevo.coach.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FavoriteEventDao {

    @Query("SELECT * FROM favorite_events ORDER BY savedAt DESC")
    fun getAllFavorites(): Flow<List<FavoriteEventEntity>>

    /**
     * REPLACE means saving an eventId again overwrites its row, so a new savedAt moves it to the
     * top.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addFavorite(event: FavoriteEventEntity)

    @Query("DELETE FROM favorite_events WHERE eventId = :eventId")
    suspend fun removeFavorite(eventId: String)

    @Query("SELECT EXISTS(SELECT 1 FROM favorite_events WHERE eventId = :eventId)")
    fun isFavorite(eventId: String): Flow<Boolean>
}
