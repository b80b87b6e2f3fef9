/*
 * Compares competitor telemetry entries by race position so that lists can be sorted.
 */
package com.elbevo.coach.service

import com.elbevo.coach.domain.model.CompetitorTelemetry

// Orders by position; competitors without a position (<= 0) go last
internal class PositionComparator : Comparator<CompetitorTelemetry> {
        override fun compare(a: CompetitorTelemetry, b: CompetitorTelemetry): Int {
            // Example: positions 3 and 0 map to 3 and Int.MAX_VALUE, so 3 sorts first; two
            // unplaced entries compare equal.
            val posA = if (a.position > 0) a.position else Int.MAX_VALUE
            val posB = if (b.position > 0) b.position else Int.MAX_VALUE
            return posA.compareTo(posB)
        }
    }
