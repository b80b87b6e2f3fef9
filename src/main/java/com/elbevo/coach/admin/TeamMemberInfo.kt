/*
 * Serializable team member record where only userId must be present; any missing field takes the
 * default shown below.
 */
package com.elbevo.coach.admin

import kotlinx.serialization.Serializable

@Serializable
data class TeamMemberInfo(
    val userId: String,
    val email: String = "",
    val displayName: String = "",
    val role: String = "mechanic",
    val canEditConfig: Boolean = true,
    val joinedAt: String = "",
)
