/*
 * Serializable envelope whose only field is a user record.
 */
package com.elbevo.coach.auth

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(val user: PitwallUser)
