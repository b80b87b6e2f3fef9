/*
 * Builds the race snapshots used by the engine tests from a few short arguments. car fills a
 * CompetitorTelemetry: every field the rules do not read gets a neutral value. Unless given, the
 * car number is ten times the position and the absolute time is laps × last lap, so car(2, …, laps
 * = 4, last = 23.5) is car 20 at 94.0 s. snap puts the cars under a fixed header with running,
 * remaining, countdown, elapsed and session open to override, and turns off the top-N and pit
 * displays.
 */
package com.elbevo.coach.engine

import com.elbevo.coach.domain.model.CompetitorTelemetry
import com.elbevo.coach.domain.model.LineState
import com.elbevo.coach.domain.model.RaceHeader
import com.elbevo.coach.domain.model.RaceSnapshot

/** Snapshots de corrida para os testes: só os campos que as regras leem. */
fun car(
    pos: Int, tx: String, name: String, laps: Int, last: Double,
    best: Double = last, gapPrev: Double? = null, state: LineState = LineState.PASSED,
    number: Int = pos * 10, abs: Double = laps * last,
) = CompetitorTelemetry(
    position = pos, carNumber = number, transponder = tx, pilotName = name, club = "", country = "",
    completedLaps = laps, lastLapSec = last, absoluteSec = abs, bestLapSec = best, averageLapSec = 0.0,
    gapToFirstSec = null, gapToPreviousSec = gapPrev, consistencyPct = null, stdDeviation = null,
    speed = null, positionImprovement = 0, trendRaw = 0, state = state, progress = 0, forecast = "",
    pitTime = "", pitStops = 0,
)

/**
 * The header is filled by position: event "Taça", the session, race time "5:00", elapsed,
 * remaining, countdown, progress 20 and the running flag.
 */
fun snap(
    vararg cars: CompetitorTelemetry, running: Boolean = true, remaining: String = "4:00",
    countdown: String = "", elapsed: String = "1:00", session: String = "Final A",
) = RaceSnapshot(
    RaceHeader("Taça", session, "5:00", elapsed, remaining, countdown, 20, running),
    cars.toList(), showTopN = false, showPit = false,
)
