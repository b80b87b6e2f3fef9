package com.elbevo.coach.auth

import kotlinx.serialization.Serializable

/** PUT /user/avatar; a null avatar removes it. */
@Serializable
data class UpdateAvatarRequest(val avatarUrl: String?)
