/*
 * Holds a link between two sessions, recording its status, who requested and answered it, when,
 * and both sides' display names.
 */
package com.elbevo.coach.session

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from input when decoding, and a status left out comes in as
 * "pending".
 */
@Serializable
data class SessionLink(
    val id: String,
    val fromSessionId: String,
    val toSessionId: String,
    val status: String = "pending",
    val requestedBy: String? = null,
    val respondedBy: String? = null,
    val createdAt: String? = null,
    val respondedAt: String? = null,
    val fromName: String? = null,
    val toName: String? = null
)
