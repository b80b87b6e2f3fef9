package com.elbevo.coach.session

import kotlinx.serialization.Serializable

/**
 * Corpo da alteração de papel de um membro. Campos obrigatórios: role +
 * canEditConfig (nullable, mas sempre presente).
 */
@Serializable
data class UpdateMemberRoleRequest(
    val role: RaceSessionRole,
    val canEditConfig: Boolean?,
)
