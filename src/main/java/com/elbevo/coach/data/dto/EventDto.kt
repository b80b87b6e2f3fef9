/*
 * Decodes one timing-feed event whose upper-case JSON keys map onto nullable Kotlin fields.
 */
package com.elbevo.coach.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys yield null or an empty competitor list.
 */
@Serializable
data class EventDto(
    @SerialName("VERSION") val version: String? = null,
    @SerialName("KEY") val key: Long? = null,
    @SerialName("TIMESTAMP") val timestamp: Long? = null,
    @SerialName("UPDATE") val update: String? = null,
    @SerialName("CONFIG") val config: ConfigDto? = null,
    @SerialName("METADATA") val metadata: MetadataDto? = null,
    @SerialName("DATA") val data: List<CompetitorDto> = emptyList(),
)
