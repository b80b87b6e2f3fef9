package com.elbevo.coach.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Data Access Object für Lap Timer.
 * 
 * Read: neueste Runde zuerst (lapNumber DESC)
 * Write: Insert und Löschen pro Event
 */
@Dao
interface LapDao {

    /**
     * Holt alle Runden für einen bestimmten Fahrer in einem Event.
     * Sortiert nach Rundennummer, die letzte zuerst.
     */
    @Query("SELECT * FROM laps WHERE eventId = :eventId AND pilotName = :pilotName ORDER BY lapNumber DESC")
    fun getLapsForPilot(eventId: String, pilotName: String): Flow<List<LapRecordEntity>>

    /**
     * Fügt eine einzelne Runde ein.
     */
    @Insert
    suspend fun insertLap(lap: LapRecordEntity)

    /**
     * Löscht alle Runden für ein bestimmtes Event.
     */
    @Query("DELETE FROM laps WHERE eventId = :eventId")
    suspend fun deleteLapsForEvent(eventId: String)
}
