package com.elbevo.coach.session

import kotlinx.serialization.Serializable

/**
 * Um membro de uma sessão de equipa, como `/race-sessions/{id}/members` o devolve. Only userId is
 * required; a missing role decodes as null.
 */
@Serializable
data class RaceSessionMember(
    val userId: String,
    val email: String? = null,
    val name: String? = null,
    val role: RaceSessionRole? = null,
    val canEditConfig: Boolean = false,
)
