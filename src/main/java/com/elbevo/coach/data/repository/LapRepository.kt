/*
 * Stores each analysed lap as one record and exposes the stored laps of one pilot in one event as
 * a flow.
 */
package com.elbevo.coach.data.repository

import com.elbevo.coach.data.local.LapDao
import com.elbevo.coach.data.local.LapRecordEntity
import com.elbevo.coach.domain.model.CoachAnalysis
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

@Singleton
class LapRepository @Inject constructor(private val lapDao: LapDao) {
    /**
     * Pilot name, lap number and lap time come from the analysis, while event, session and
     * transponder come from the caller.
     */
    suspend fun saveLap(eventId: String, sessionName: String, transponder: String, analysis: CoachAnalysis) {
        lapDao.insertLap(
            LapRecordEntity(
                eventId = eventId,
                sessionName = sessionName,
                pilotName = analysis.pilotName,
                transponder = transponder,
                lapNumber = analysis.lapNumber,
                lapTimeSec = analysis.lapTimeSec
            )
        )
    }
    /**
     * Returns the DAO flow unchanged, filtered by both event and pilot name.
     */
    fun getLapsForPilot(eventId: String, pilotName: String): Flow<List<LapRecordEntity>> =
        lapDao.getLapsForPilot(eventId, pilotName)
}
