/*
 * Serializable monthly credit counts; default values include four credits but report zero
 * remaining.
 */
package com.elbevo.coach.account

import kotlinx.serialization.Serializable

@Serializable
data class Credits(
    val month: String = "",
    val included: Int = 4,
    val used: Int = 0,
    val remaining: Int = 0
)
