/*
 * Holds a favorite event's details as strings, with the start date split into day, month and year.
 */
package com.elbevo.coach.data.repository

import kotlinx.serialization.Serializable

/**
 * Every field defaults to empty, so kotlinx decoding accepts input that omits any key.
 */
@Serializable
data class FavoriteEventData(
    val name: String = "", 
    val organizer: String = "", 
    val location: String = "", 
    val country: String = "",
    val dayFrom: String = "",
    val monthFrom: String = "",
    val yearFrom: String = ""
)
