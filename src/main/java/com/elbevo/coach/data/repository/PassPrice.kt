package com.elbevo.coach.data.repository

import kotlinx.serialization.Serializable

/** One purchasable option: [days] its length, [cents] the price. */
@Serializable
data class PassPrice(
    val kind: String,
    val days: Int,
    val cents: Int,
    val name: String,
)
