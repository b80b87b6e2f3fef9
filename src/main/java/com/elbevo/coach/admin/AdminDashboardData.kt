package com.elbevo.coach.admin

import kotlinx.serialization.Serializable

/**
 * Complete admin dashboard data: KPIs plus per-user and per-team summaries.
 */
@Serializable
data class AdminDashboardData(
    val kpis: AdminKpis = AdminKpis(),
    val users: List<UserActivitySummary> = emptyList(),
    val teams: List<TeamSessionSummary> = emptyList()
)
