/*
 * Serializable avatar-update reply whose fields default to success true and a null URL.
 */
package com.elbevo.coach.auth

import kotlinx.serialization.Serializable

@Serializable
data class UpdateAvatarResponse(
    val success: Boolean = true,
    val avatarUrl: String? = null
)
