package com.elbevo.coach.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * ElbeVo metadata DTO.
 * Holds race state and current section information.
 */
@Serializable
data class MetadataDto(
    @SerialName("NAME") val name: String? = null,
    @SerialName("SECTION") val section: String? = null,
    @SerialName("SECTIONNAME") val sectionName: String? = null,
    @SerialName("SECTIONKEY") val sectionKey: Long? = null,
    @SerialName("GROUP") val group: String? = null,
    @SerialName("GROUPKEY") val groupKey: Long? = null,
    @SerialName("DATE") val date: String? = null,
    @SerialName("RACETIME") val raceTime: String? = null,
    @SerialName("CURRENTTIME") val currentTime: String? = null,
    @SerialName("REMAININGTIME") val remainingTime: String? = null,
    @SerialName("COUNTDOWN") val countdown: String? = null,
    @SerialName("DIVERGENCE") val divergence: String? = null,
    @SerialName("RACESTATE") val raceState: String? = null,
    @SerialName("PERCENTAGE") val percentage: Int = 0,
)
