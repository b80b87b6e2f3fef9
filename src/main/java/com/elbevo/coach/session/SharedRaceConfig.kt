/*
 * Serializable shared race configuration: only version is required; session id, raw JSON payload
 * and update fields default to null when absent.
 */
package com.elbevo.coach.session

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class SharedRaceConfig(
    val version: Int,
    val raceSessionId: String? = null,
    val payload: JsonElement? = null,
    val updatedBy: String? = null,
    val updatedAt: String? = null,
)
