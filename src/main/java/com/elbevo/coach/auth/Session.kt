/*
 * Serializable pair of a token string and a user record.
 */
package com.elbevo.coach.auth

import kotlinx.serialization.Serializable

@Serializable
data class Session(val token: String, val user: PitwallUser)
