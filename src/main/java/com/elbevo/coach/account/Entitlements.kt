/*
 * Serializable entitlement snapshot whose defaults describe an inactive, non-unlimited account
 * with a default Credits value.
 */
package com.elbevo.coach.account

import kotlinx.serialization.Serializable

@Serializable
data class Entitlements(
    val active: Boolean = false,
    val expiresAt: String? = null,
    val credits: Credits = Credits(),
    val plan: String = "pitwall_monthly_3eur",
    val unlimited: Boolean = false
)
