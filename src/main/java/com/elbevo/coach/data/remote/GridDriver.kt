package com.elbevo.coach.data.remote

/** One grid row: start position, car number, driver name, transponders. */
data class GridDriver(
    val position: String,
    val carNumber: String,
    val driver: String,
    val transponder1: String,
    val transponder2: String,
    val country: String = "",
)
