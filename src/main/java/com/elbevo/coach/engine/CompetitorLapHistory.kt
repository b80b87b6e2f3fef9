package com.elbevo.coach.engine

/** Histórico de tempos de volta do competidor. */
internal class CompetitorLapHistory(
    var lastCompletedLap: Int = -1,
    val laps: ArrayDeque<Double> = ArrayDeque(),
)
