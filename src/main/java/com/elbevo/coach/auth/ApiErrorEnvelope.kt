/*
 * Wraps an optional ApiErrorBody under error, which defaults to null when the field is absent.
 */
package com.elbevo.coach.auth

import kotlinx.serialization.Serializable

@Serializable
internal data class ApiErrorEnvelope(val error: ApiErrorBody? = null)
