/*
 * Serializable config write pairing a required integer version with a payload of any JSON shape.
 */
package com.elbevo.coach.session

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class PutConfigRequest(
    val version: Int,
    val payload: JsonElement,
)
