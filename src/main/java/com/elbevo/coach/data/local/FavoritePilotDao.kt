/*
 * Reads and writes saved pilots in the favorite_pilots table, listed newest savedAt first. The
 * Flow queries re-emit whenever the table changes, the suspend list query returns one snapshot,
 * and inserts replace any conflicting row.
 */
package com.elbevo.coach.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FavoritePilotDao {
    @Query("SELECT * FROM favorite_pilots ORDER BY savedAt DESC")
    fun getAllFavorites(): Flow<List<FavoritePilotEntity>>

    @Query("SELECT * FROM favorite_pilots ORDER BY savedAt DESC")
    suspend fun getAllFavoritesList(): List<FavoritePilotEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addFavorite(pilot: FavoritePilotEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(pilots: List<FavoritePilotEntity>)

    /**
     * Room matches the row to delete by the entity's primary key alone, so other field values are
     * ignored.
     */
    @Delete
    suspend fun removeFavorite(pilot: FavoritePilotEntity)

    /**
     * Same match as FavoritesRepository.isPilotFavorite: the name ignoring case or the exact
     * transponder, and a blank value never matches.
     */
    @Query("DELETE FROM favorite_pilots WHERE (:name != '' AND name = :name COLLATE NOCASE) OR (:transponder != '' AND transponder = :transponder)")
    suspend fun removeByNameOrTransponder(name: String, transponder: String)

    @Query("DELETE FROM favorite_pilots WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * The match is the same as removeByNameOrTransponder, so this flag turns false once that
     * delete runs.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM favorite_pilots WHERE (:name != '' AND name = :name COLLATE NOCASE) OR (:transponder != '' AND transponder = :transponder))")
    fun isFavorite(name: String, transponder: String): Flow<Boolean>
}
