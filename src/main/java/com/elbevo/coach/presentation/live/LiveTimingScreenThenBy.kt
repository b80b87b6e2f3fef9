/*
 * Comparator that orders competitors by a prior comparator and, on ties, by ascending position.
 */
package com.elbevo.coach.presentation.live

import com.elbevo.coach.domain.model.CompetitorTelemetry

/** Breaks ties of the given comparator by position. */
class LiveTimingScreenThenBy(
    private val previous: Comparator<CompetitorTelemetry>
) : Comparator<CompetitorTelemetry> {

    override fun compare(t: CompetitorTelemetry, t2: CompetitorTelemetry): Int {
        val comparison = previous.compare(t, t2)
        // For example, with LiveTimingScreenCompareBy, two competitors at positions 3 and 5 tie
        // there, so position 3 comes first.
        return if (comparison != 0) comparison else compareValues(t.position, t2.position)
    }
}
