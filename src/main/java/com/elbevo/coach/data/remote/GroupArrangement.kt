package com.elbevo.coach.data.remote

/** Un grupo: nombre + sus corredores. */
data class GroupArrangement(
    val name: String,
    val drivers: List<GridDriver>,
)
