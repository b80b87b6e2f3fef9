package com.elbevo.coach.auth

import kotlinx.serialization.Serializable

/** POST /auth/google: the Google ID token and an optional cleaned invite code. */
@Serializable
data class GoogleAuthRequest(val idToken: String, val inviteCode: String? = null)
