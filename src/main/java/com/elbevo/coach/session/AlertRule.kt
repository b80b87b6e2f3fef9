/*
 * Holds one alert rule as a serializable record; only id and kind are required, and every other
 * field has a default.
 */
package com.elbevo.coach.session

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * threshold stays an untyped JsonElement, so decoding accepts any JSON shape and leaves its
 * meaning to the code that reads it.
 */
@Serializable
data class AlertRule(
    val id: String,
    val kind: String,
    val phraseTemplate: String = "",
    val enabled: Boolean = true,
    val severity: String = "info",
    val threshold: JsonElement? = null,
    val raceSessionId: String? = null,
    val createdBy: String? = null,
    val updatedBy: String? = null,
    val updatedAt: String? = null,
)
