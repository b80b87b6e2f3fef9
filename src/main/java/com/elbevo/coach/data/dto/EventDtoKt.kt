/*
 * Converts a decoded competitor row into the domain telemetry model, choosing a car number in
 * 1..30 and turning the timing strings into numbers through ElbeVoTimingParsers.
 */
@file:JvmName("EventDtoKt")

package com.elbevo.coach.data.dto

import com.elbevo.coach.data.remote.ElbeVoTimingParsers
import com.elbevo.coach.domain.model.CompetitorTelemetry
import com.elbevo.coach.domain.model.LineState

/**
 * Car numbers must lie in 1..30: vehicle 0 with pilot 12 gives 12, while vehicle 31 with pilot 40
 * gives 0.
 */
const val MAX_CAR_NUMBER = 30

// Prefers the vehicle number, falls back to the pilot number; 0 if neither is in range.
fun elbeVoCarNumber(vehicle: Int, pilotNumber: Int): Int =
    vehicle.takeIf { it in 1..MAX_CAR_NUMBER } ?: pilotNumber.takeIf { it in 1..MAX_CAR_NUMBER } ?: 0

/**
 * A blank pilot field falls back to first and last name joined and trimmed, so a missing first
 * name leaves no leading space; the color value sets the line state.
 */
fun CompetitorDto.toDomain(): CompetitorTelemetry = CompetitorTelemetry(
    position = index,
    carNumber = elbeVoCarNumber(vehicle = vehicle, pilotNumber = pilotNumber),
    transponder = transponder,
    pilotName = pilot.ifBlank { "$firstName $lastName".trim() },
    club = club,
    country = country,
    completedLaps = laps,
    lastLapSec = ElbeVoTimingParsers.timeToSeconds(lapTime),
    absoluteSec = ElbeVoTimingParsers.timeToSeconds(absolutTime),
    bestLapSec = ElbeVoTimingParsers.timeToSeconds(bestTime),
    averageLapSec = ElbeVoTimingParsers.timeToSeconds(mediumTime),
    gapToFirstSec = ElbeVoTimingParsers.gapOrNull(delayFirst),
    gapToPreviousSec = ElbeVoTimingParsers.gapOrNull(delayPrevious),
    consistencyPct = ElbeVoTimingParsers.percentOrNull(consistency),
    stdDeviation = ElbeVoTimingParsers.doubleOrNull(standardDeviation),
    speed = ElbeVoTimingParsers.doubleOrNull(speed),
    positionImprovement = positionImprovement,
    trendRaw = trend,
    state = LineState.Companion.from(color),
    progress = progress,
    forecast = forecast,
    pitTime = pitTime,
    pitStops = pitStops,
)
