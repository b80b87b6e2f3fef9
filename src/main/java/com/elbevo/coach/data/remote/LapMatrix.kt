package com.elbevo.coach.data.remote

/**
 * Matriz de vueltas de una tanda.
 *
 * - [results]: una fila por corredor.
 * - [lapsByDriver]: tiempos de vuelta por corredor.
 * - [arranqueSecPorPiloto]: segundos de arranque por piloto.
 */
data class LapMatrix(
    val results: List<RunResult>,
    val lapsByDriver: Map<String, List<Double>>,
    val arranqueSecPorPiloto: Map<String, Double> = emptyMap(),
)
