package com.elbevo.coach.data.repository

import kotlinx.serialization.Serializable

/**
 * Request body for POST /suggestions. `area` defaults to "live_alerts" and
 * `appVersion` to "3.93".
 */
@Serializable
data class SuggestionRequest(
    val text: String,
    val area: String = "live_alerts",
    val appVersion: String = "3.93",
    val context: String = "",
)
