/*
 * Serializable payload giving a member's email, session role and config-edit permission.
 */
package com.elbevo.coach.session

import kotlinx.serialization.Serializable

/**
 * An omitted canEditConfig decodes as false.
 */
@Serializable
data class PutMemberRequest(
    val email: String,
    val role: RaceSessionRole,
    val canEditConfig: Boolean = false,
)
