/*
 * Describes one competitor's row in race timing data, decoded by kotlinx.serialization from an
 * object whose keys are the upper-case names given in each SerialName. Every value passes through
 * unchanged: counts and codes become Int, and lap times, gaps, speed and similar figures stay as
 * the strings received, with no parsing or unit conversion here.
 */
package com.elbevo.coach.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every parameter has a default, so a missing key decodes to 0 or an empty string instead of
 * failing. A real zero therefore cannot be told apart from an absent field.
 */
@Serializable
data class CompetitorDto(
    @SerialName("COLOR") val color: Int = 0,
    @SerialName("INDEX") val index: Int = 0,
    @SerialName("VEHICLE") val vehicle: Int = 0,
    @SerialName("PILOTNUMBER") val pilotNumber: Int = 0,
    @SerialName("PILOT") val pilot: String = "",
    @SerialName("FIRSTNAME") val firstName: String = "",
    @SerialName("LASTNAME") val lastName: String = "",
    @SerialName("TRANSPONDER") val transponder: String = "",
    @SerialName("CLUB") val club: String = "",
    @SerialName("COUNTRY") val country: String = "",
    @SerialName("LAPINFO") val lapInfo: String = "",
    @SerialName("TREND") val trend: Int = 0,
    @SerialName("LAPS") val laps: Int = 0,
    @SerialName("LAPTIME") val lapTime: String = "",
    @SerialName("ABSOLUTTIME") val absolutTime: String = "",
    @SerialName("BESTTIME") val bestTime: String = "",
    @SerialName("BESTTIMEN") val bestTimeN: String = "",
    @SerialName("MEDIUMTIME") val mediumTime: String = "",
    @SerialName("FORECAST") val forecast: String = "",
    @SerialName("PROGRESS") val progress: Int = 0,
    @SerialName("DELAYTIMEFIRST") val delayFirst: String = "",
    @SerialName("DELAYTIMEPREVIOUS") val delayPrevious: String = "",
    @SerialName("STANDARDDEVIATION") val standardDeviation: String = "",
    @SerialName("CONSISTENCY") val consistency: String = "",
    @SerialName("SPEED") val speed: String = "",
    @SerialName("POSITIONIMPROVEMENT") val positionImprovement: Int = 0,
    @SerialName("PITTIME") val pitTime: String = "",
    @SerialName("PITSTOPS") val pitStops: Int = 0,
)
