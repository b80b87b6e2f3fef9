package com.elbevo.coach.presentation.live

import com.elbevo.coach.domain.model.CompetitorTelemetry

/** Puts competitors with a position ahead of those without one. */
class LiveTimingScreenCompareBy : Comparator<CompetitorTelemetry> {
    override fun compare(competitorTelemetry: CompetitorTelemetry, competitorTelemetry2: CompetitorTelemetry): Int {
        // false sorts before true, so positions of zero or below go last.
        return compareValues(competitorTelemetry.position <= 0, competitorTelemetry2.position <= 0)
    }
}
