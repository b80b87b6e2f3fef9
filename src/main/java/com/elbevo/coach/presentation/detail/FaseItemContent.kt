/*
 * Builds per-index content for a lazy list of report phases: each index renders its phase as a
 * card whose click opens that phase's report for eventId.
 */
package com.elbevo.coach.presentation.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.elbevo.coach.data.remote.ReportPhase

// Index-based item content for the results phases list.
fun FaseItemContent(
    items: List<ReportPhase>,
    onAbrir: (String, String, String, String, String) -> Unit,
    eventId: String
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val section = items[index]
    val onSectionClick = remember(onAbrir, eventId) {
        // Kept across recompositions until onAbrir or eventId changes, so the card gets the same
        // handler instance.
        AbrirRelatorio(onAbrir, eventId)
    }
    CartaoDaFase(section, onSectionClick)
}
