/*
 * Decoded billing status reply: plan defaults to manual when absent, and toEntitlements passes its
 * fields to Entitlements in a different order.
 */
package com.elbevo.coach.account

import kotlinx.serialization.Serializable

@Serializable
data class BillingStatusResponse(
    val plan: String = "manual",
    val active: Boolean,
    val expiresAt: String? = null,
    val credits: Credits,
) {
    fun toEntitlements() = Entitlements(active, expiresAt, credits, plan)
}
