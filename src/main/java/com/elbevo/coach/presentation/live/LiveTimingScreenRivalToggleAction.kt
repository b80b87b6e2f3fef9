package com.elbevo.coach.presentation.live

import com.elbevo.coach.domain.model.CompetitorTelemetry

/** Marks the competitor as rival, or clears the rival when it is already the current one. */
internal class LiveTimingScreenRivalToggleAction(
    private val competitor: CompetitorTelemetry,
    private val myTransponder: String?,
    private val onSetRival: (String?) -> Unit,
    private val rivalTransponder: String?
) : () -> Unit {

    override fun invoke() {
        // The own car can never be picked as rival
        if (competitor.transponder != myTransponder) {
            // Tapping the current rival again clears it by sending null. With no own transponder
            // set, any competitor can become rival.
            onSetRival(if (competitor.transponder == rivalTransponder) null else competitor.transponder)
        }
    }
}
