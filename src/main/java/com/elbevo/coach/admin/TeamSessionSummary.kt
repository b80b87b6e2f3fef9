/*
 * Serializable summary record for one team session, with no logic of its own.
 */
package com.elbevo.coach.admin

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from decoded input; memberCount is not derived from
 * either member list.
 */
@Serializable
data class TeamSessionSummary(
    val sessionId: String,
    val teamName: String,
    val pilotName: String,
    val eventName: String,
    val status: String,
    val memberCount: Int = 1,
    val members: List<String> = emptyList(),
    val membersList: List<TeamMemberInfo> = emptyList(),
    val durationHours: Double = 0.0,
    val startedAt: String = "",
    val endedAt: String? = null,
)
