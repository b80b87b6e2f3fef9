/*
 * Click action that opens a competitor's detail sheet by writing that competitor into a shared
 * mutable state.
 */
package com.elbevo.coach.presentation.live

import androidx.compose.runtime.MutableState
import com.elbevo.coach.domain.model.CompetitorTelemetry

/** Opens the detail sheet for the competitor. */
internal class LiveTimingScreenOpenSheetAction(
    private val competitor: CompetitorTelemetry,
    private val sheetCompetitor: MutableState<CompetitorTelemetry?>
) : () -> Unit {

    override fun invoke() {
        // Composables that read this state recompose after the write.
        sheetCompetitor.value = competitor
    }
}
