package com.elbevo.coach.auth

import kotlinx.serialization.Serializable

/** POST /auth/google reply: the backend's session token and the user. */
@Serializable
data class AuthResponse(val token: String, val user: PitwallUser)
