package com.elbevo.coach.data.repository

import kotlinx.serialization.Serializable

/**
 * Response body for POST /suggestions; missing fields decode as "".
 */
@Serializable
data class SuggestionResponse(
    val id: String = "",
    val status: String = "",
)
