package com.elbevo.coach.presentation.live

import com.elbevo.coach.domain.model.CompetitorTelemetry

/** Toggles the competitor as a favourite pilot by name and transponder. */
internal class LiveTimingScreenFavToggleAction(
    private val onFavToggle: (String, String) -> Unit,
    private val competitor: CompetitorTelemetry
) : () -> Unit {

    override fun invoke() {
        // Name goes first, transponder second; swapping them would mix up the two fields.
        onFavToggle(competitor.pilotName, competitor.transponder)
    }
}
