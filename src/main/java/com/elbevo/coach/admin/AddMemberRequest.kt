package com.elbevo.coach.admin

import kotlinx.serialization.Serializable

/**
 * Email is required in the JSON; a request without a role gets "mechanic".
 */
@Serializable
/**
 * Payload de requisição para adicionar um novo membro.
 */
data class AddMemberRequest(
    val email: String,
    val role: String = "mechanic"
)
