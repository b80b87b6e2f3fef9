/*
 * Serializable request body that carries the invite code to redeem.
 */
package com.elbevo.coach.session

import kotlinx.serialization.Serializable

@Serializable
data class RedeemInviteRequest(val code: String)
