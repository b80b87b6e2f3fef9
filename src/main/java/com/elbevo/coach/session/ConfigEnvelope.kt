/*
 * Wraps SharedRaceConfig under a config key; since the field has no default, decoding fails if the
 * key is missing.
 */
package com.elbevo.coach.session

import kotlinx.serialization.Serializable

@Serializable
data class ConfigEnvelope(
    val config: SharedRaceConfig
)
