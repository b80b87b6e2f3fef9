/*
 * A result row with Int position and laps, Double times, and string fields.
 */
package com.elbevo.coach.data.remote

data class RunResult(
    val position: Int,
    val carNumber: String,
    val driver: String,
    val laps: Int,
    val totalSec: Double,
    val bestSec: Double,
    val note: String,
)
