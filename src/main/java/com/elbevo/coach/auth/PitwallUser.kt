/*
 * Serializable user record; only id and email are required when decoding.
 */
package com.elbevo.coach.auth

import kotlinx.serialization.Serializable

@Serializable
data class PitwallUser(
    val id: String,
    val name: String = "",
    val email: String,
    val avatarUrl: String? = null,
    val active: Boolean = true,
)
