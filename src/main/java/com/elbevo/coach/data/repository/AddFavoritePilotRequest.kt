/*
 * Serializable request describing a pilot by name, transponder and club; each text field defaults
 * to empty.
 */
package com.elbevo.coach.data.repository

import kotlinx.serialization.Serializable

@Serializable
data class AddFavoritePilotRequest(
    val name: String = "",
    val transponder: String = "",
    val club: String = ""
)
