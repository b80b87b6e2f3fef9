package com.elbevo.coach.data.repository

import kotlinx.serialization.Serializable

/** POST /passes/checkout response. */
@Serializable
data class PassCheckoutResponse(val url: String, val sessionId: String)
