package com.elbevo.coach.admin

import kotlinx.serialization.Serializable

// ── Team ──────────────────────────────────────────────────────────────────────

@Serializable
data class UpdateTeamRequest(
    val teamName: String? = null,
    val pilotName: String? = null,
    val elbevoEventId: String? = null,
    val status: String? = null,
)
