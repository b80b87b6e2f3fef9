package com.elbevo.coach.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Data Access Object für Lap Timer.
 * 
 * Read: Chronologisch sortiert (ASC)
 * Write: Insert und Löschen pro Event
 */
@Dao
interface LapDao {

    /**
     * Holt alle Runden für einen bestimmten Fahrer in einem Event.
     * Sortiert nach Zeit.
     */
    @Query("SELECT * FROM lap_records WHERE event_id = :eventId AND pilot_name = :pilotName ORDER BY timestamp ASC")
    fun getLapsForPilot(eventId: String, pilotName: String): Flow<List<LapRecordEntity>>

    /**
     * Fügt eine einzelne Runde ein.
     */
    @Insert
    suspend fun insertLap(lap: LapRecordEntity)

    /**
     * Löscht alle Runden für ein bestimmtes Event.
     */
    @Query("DELETE FROM lap_records WHERE event_id = :eventId")
    suspend fun deleteLapsForEvent(eventId: String)
}
