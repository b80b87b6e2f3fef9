/*
 * Serializable reply holding a required RaceSession and optional raw JSON entitlements, null when
 * absent.
 */
package com.elbevo.coach.session

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class StartSessionResponse(
    val session: RaceSession,
    val entitlements: JsonElement? = null,
)
