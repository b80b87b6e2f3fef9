/*
 * Serializable role-change payload; role has no default, so decoding requires it.
 */
package com.elbevo.coach.admin

import kotlinx.serialization.Serializable

@Serializable
data class ChangeRoleRequest(val role: String)
