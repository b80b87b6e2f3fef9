/*
 * Plain string constants for session status values, usable in comparisons and const contexts.
 */
package com.elbevo.coach.session

object RaceSessionStatus {
    const val DRAFT = "draft"
    const val LIVE = "live"
    const val ENDED = "ended"
    const val CANCELLED = "cancelled"
}
