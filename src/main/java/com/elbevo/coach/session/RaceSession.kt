/*
 * Holds one serializable race session record, with computed properties that rename stored fields
 * and turn the status string into draft and live flags.
 */
package com.elbevo.coach.session

import kotlinx.serialization.Serializable

@Serializable
data class RaceSession(
    val id: String,
    val elbevoEventId: String,
    val ownerUserId: String? = null,
    val sessionName: String? = null,
    val pilotName: String? = null,
    val transponder: String? = null,
    val status: String = "draft",
    val startsAt: String? = null,
    val endedAt: String? = null,
    val livekitRoom: String? = null,
    val creditMonth: String? = null,
    val creditCharged: Boolean = false,
    val createdAt: String? = null,
) {
    val eventId: String get() = elbevoEventId
    val className: String get() = sessionName ?: ""
    /**
     * Matching is exact and case-sensitive, so a status such as "Live" or "ended" makes both
     * isDraft and isActive false.
     */
    val isDraft: Boolean get() = status == "draft"
    val isActive: Boolean get() = status == "live"
}
