/*
 * Serializable suggestion record whose defaulted fields let decoding tolerate absent keys.
 */
package com.elbevo.coach.admin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case keys map to camelCase properties; only displayName and email accept null.
 */
@Serializable
data class SuggestionItem(
    val id: String = "",
    val text: String = "",
    val area: String = "",
    val context: String = "",
    @SerialName("app_version") val appVersion: String = "",
    @SerialName("display_name") val displayName: String? = null,
    val email: String? = null,
    @SerialName("created_at") val createdAt: String = "",
)
