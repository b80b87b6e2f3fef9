package com.elbevo.coach.presentation.detail

/**
 * Previsão de **um** piloto do grupo: em que lugares ele pode terminar.
 *
 * @property probabilidades chances, uma por lugar: `probabilidades[i]` é a chance
 *   de terminar em `i + 1`º lugar.
 */
data class Previsao(
    val piloto: String,
    val pais: String,
    val lugares: List<Int?>,
    val pontosAgora: Int,
    val lugarAgora: Int,
    val melhor: Int,
    val pior: Int,
    val probabilidades: List<Double>,
    val seFicar: List<Desfecho>,
) {
    /** Lugar com a maior probabilidade, ou [lugarAgora] se não houver probabilidades. */
    val maisProvavel: Int
        get() = probabilidades.indices
            .maxByOrNull { probabilidades[it] }
            ?.let { it + 1 }
            ?: lugarAgora
}
