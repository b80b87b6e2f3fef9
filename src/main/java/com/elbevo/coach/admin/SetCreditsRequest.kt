/*
 * Holds one integer field, included, that kotlinx.serialization encodes and decodes.
 */
package com.elbevo.coach.admin

import kotlinx.serialization.Serializable

@Serializable
data class SetCreditsRequest(val included: Int)
