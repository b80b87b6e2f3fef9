/*
 * Shows a full-width box with 12 dp vertical padding that centres either a small progress spinner
 * or an outlined load-more button. Which one appears depends on the isLoadingMore state when the
 * box content is composed. The button's click handler calls loadMore on the view model. It is kept
 * in a remembered slot and rebuilt only when a different view model instance is passed.
 */
package com.elbevo.coach.presentation.events

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elbevo.coach.presentation.theme.PitwallDivider
import com.elbevo.coach.presentation.theme.RacingGreen
import kotlin.Unit

internal class LoadMoreItem(
    private val viewModel: EventsViewModel,
    private val isLoadingMore: State<Boolean>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Skips the whole item when the caller's flags and the composer both allow it. The scope
        // parameter is never read in this body.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Tracing markers are emitted only while a trace is in progress.
            if (isTraceInProgress()) {
                traceEventStart(
                    1689035739,
                    changed,
                    -1,
                    "com.elbevo.coach.presentation.events.EventsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (EventsScreen.kt:386)",
                )
            }
            Box(
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                propagateMinConstraints = false,
                contentAlignment = Alignment.Center,
                content = {
                    if (isLoadingMore.value) {
                        // Each branch has its own replace group, so switching between spinner and
                        // button swaps the whole group instead of mixing their slot contents.
                        composer.startReplaceGroup(1832421898)
                        // While loading, only the spinner is shown, so the button cannot be
                        // pressed again until isLoadingMore turns false.
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = RacingGreen,
                            strokeWidth = 2.dp,
                        )
                        composer.endReplaceGroup()
                    } else {
                        composer.startReplaceGroup(1832826386)
                        composer.startReplaceGroup(336220822)
                        val invalidLoadMore = composer.changedInstance(viewModel)
                        var loadMore = composer.rememberedValue()
                        // The first composition finds the Empty marker and creates the lambda.
                        // Later compositions reuse it unless the view model instance has changed.
                        if (invalidLoadMore || loadMore == Composer.Companion.Empty) {
                            loadMore = { viewModel.loadMore() }
                            composer.updateRememberedValue(loadMore)
                        }
                        val onLoadMore = loadMore as Function0<Unit>
                        composer.endReplaceGroup()
                        OutlinedButton(
                            onClick = onLoadMore,
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = RacingGreen),
                            border =
                                BorderStroke(
                                    width = 1.dp,
                                    color = PitwallDivider,
                                ),
                            content = `ComposableSingletons$EventsScreenKt`.`lambda-11`,
                        )
                        composer.endReplaceGroup()
                    }
                },
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
