/*
 * Carries admin totals, mostly counts plus one hours figure, as one kotlinx-serializable value.
 */
package com.elbevo.coach.admin

import kotlinx.serialization.Serializable

/**
 * Every field defaults to zero, so decoding treats absent keys as zero instead of failing.
 */
@Serializable
data class AdminKpis(
    val totalUsers: Int = 0,
    val activeSubscriptions: Int = 0,
    val freeUsers: Int = 0,
    val adminUsers: Int = 0,
    val totalTeams: Int = 0,
    val activeSessions: Int = 0,
    val totalIntercomHours: Double = 0.0,
    val totalCreditsConsumed: Int = 0,
)
