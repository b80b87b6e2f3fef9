/*
 * Serializable configuration record that maps upper-case wire keys onto Kotlin properties.
 */
package com.elbevo.coach.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys fall back to null strings and zero counts.
 */
@Serializable
data class ConfigDto(
    @SerialName("RACEMODE")
    val raceMode: String? = null,
    @SerialName("STARTTYPE")
    val startType: String? = null,
    @SerialName("NROFBESTLAPS")
    val nrOfBestLaps: Int = 0,
    @SerialName("PITLOOP")
    val pitLoop: Int = 0,
)
