package com.elbevo.coach.session

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** `kind` and `phraseTemplate` are required; the other fields have defaults. */
@Serializable
data class AlertRuleRequest(
    val kind: String,
    val phraseTemplate: String,
    val enabled: Boolean = true,
    val severity: String = "info",
    val threshold: JsonElement? = null
)
