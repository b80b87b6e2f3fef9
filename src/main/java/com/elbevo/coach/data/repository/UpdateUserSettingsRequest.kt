/*
 * Serializable payload pairing optional AppSettings with country ids; absent fields decode to null
 * and an empty list.
 */
package com.elbevo.coach.data.repository

import com.elbevo.coach.data.local.AppSettings
import kotlinx.serialization.Serializable

@Serializable
data class UpdateUserSettingsRequest(
    val settings: AppSettings? = null,
    val lastCountryIds: List<String> = emptyList()
)
