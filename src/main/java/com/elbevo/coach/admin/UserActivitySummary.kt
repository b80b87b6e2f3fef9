/*
 * Holds one user's account, plan, ban status and usage totals as a record that
 * kotlinx.serialization can encode and decode.
 */
package com.elbevo.coach.admin

import kotlinx.serialization.Serializable

/**
 * Every field except userId and email has a default, so input missing them decodes as an unbanned
 * free user with four credits remaining.
 */
@Serializable
data class UserActivitySummary(
    val userId: String,
    val email: String,
    val name: String = "",
    val plan: String = "free",
    val isSubscribed: Boolean = false,
    val isBanned: Boolean = false,
    val banReason: String = "",
    val lastLoginAt: String = "",
    val totalSessions: Int = 0,
    val totalHours: Double = 0.0,
    val creditsUsed: Int = 0,
    val creditsRemaining: Int = 4,
    val teamsJoined: List<String> = emptyList(),
    val avatarUrl: String? = null
)
