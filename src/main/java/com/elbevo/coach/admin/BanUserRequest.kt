/*
 * Serializable ban payload whose reason decodes as empty when omitted.
 */
package com.elbevo.coach.admin

import kotlinx.serialization.Serializable

@Serializable
data class BanUserRequest(
    val reason: String = "",
)
