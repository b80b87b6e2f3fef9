package com.elbevo.coach.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Volta de corrida capturada em direto: um registo por volta de cada piloto, com o evento,
 * a sessão, o transponder, o número da volta e o tempo em segundos.
 */
@Entity(tableName = "laps")
data class LapRecordEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val eventId: String,
    val sessionName: String,
    val pilotName: String,
    val transponder: String,
    val lapNumber: Int,
    val lapTimeSec: Double,
    /** System.currentTimeMillis() no momento em que a volta foi captada. */
    val timestamp: Long = System.currentTimeMillis()
)
