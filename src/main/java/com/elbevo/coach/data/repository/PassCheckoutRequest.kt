package com.elbevo.coach.data.repository

import kotlinx.serialization.Serializable

/** Corpo do pedido de checkout de um passe. */
@Serializable
data class PassCheckoutRequest(
    val kind: String,
)
