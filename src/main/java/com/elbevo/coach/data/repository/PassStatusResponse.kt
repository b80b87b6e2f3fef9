/*
 * Serializable pass status: only the active flag is required; kind, expiry and prices have
 * defaults.
 */
package com.elbevo.coach.data.repository

import kotlinx.serialization.Serializable

@Serializable
data class PassStatusResponse(
    val active: Boolean,
    val kind: String? = null,
    val expiresAt: String? = null,
    val prices: List<PassPrice> = emptyList()
)
