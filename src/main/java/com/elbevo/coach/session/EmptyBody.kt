/*
 * Serializable body whose ok field defaults to true when omitted.
 */
package com.elbevo.coach.session

import kotlinx.serialization.Serializable

@Serializable
data class EmptyBody(val ok: Boolean = true)
