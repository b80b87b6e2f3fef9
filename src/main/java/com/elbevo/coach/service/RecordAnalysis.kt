/*
 * Records a coach analysis: the live telemetry state is updated on every call, and a lap row is
 * saved only when the guard below passes.
 */
package com.elbevo.coach.service

import com.elbevo.coach.domain.model.CoachAnalysis

internal suspend fun PitwallForegroundService.recordAnalysis(
        analysis: CoachAnalysis,
        transponder: String?,
        eventId: String
    ) {
        // This runs before the lap check, so the live analysis still updates when the transponder
        // is unknown or the lap number is 0.
        telemetryRepository.updateAnalysis(analysis)
        // Only completed laps of a known transponder are persisted
        if (transponder != null && analysis.isNewLap && analysis.lapNumber > 0) {
            // The session name is read from the service when this call runs, so the lap is tagged
            // with the session current at that moment.
            lapRepository.saveLap(eventId, currentSessionName, transponder, analysis)
        }
    }
