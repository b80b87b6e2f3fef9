/*
 * Serializable acknowledgement body whose ok flag defaults to true when omitted.
 */
package com.elbevo.coach.session

import kotlinx.serialization.Serializable

@Serializable
data class OkResponse(val ok: Boolean = true)
