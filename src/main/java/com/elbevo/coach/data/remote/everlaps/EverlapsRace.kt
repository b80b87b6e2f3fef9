package com.elbevo.coach.data.remote.everlaps

/**
 * A race with its [inscriptions], the result nodes below it ([children])
 * and the [path] it was found under.
 */
data class EverlapsRace(
    val id: Int,
    val desc: String,
    val name: String,
    val suffix: String?,
    val inscriptions: List<EverlapsInscription> = emptyList(),
    val children: List<EverlapsResultNode> = emptyList(),
    val path: String = "",
)
