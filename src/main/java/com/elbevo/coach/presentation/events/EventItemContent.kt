/*
 * Composes one row of an events list from its index. It looks up the event card, works out the
 * section colour, favourite flag and live value, and passes them with two click callbacks to
 * EventItem. Both callbacks are kept in the composer's remembered slots and rebuilt only when
 * their inputs change, so an unchanged row gets the same callback objects on each recomposition.
 * Selected section and favourite ids are read from State, so every composition of the row uses
 * their current values.
 */
package com.elbevo.coach.presentation.events

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.elbevo.coach.data.remote.EventCard
import kotlin.Unit

class EventItemContent(
    private val items: List<EventCard>,
    private val state: EventsUiState,
    private val viewModel: EventsViewModel,
    private val onGoLive: Function1<EventCard, Unit>,
    private val onEventSelected: Function1<EventCard, Unit>,
    private val selectedSection: State<EventSection>,
    private val favoriteIds: State<Set<String>>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // Starts from the caller's flags and asks the composer about scope and index only where
        // the caller left their change bits unset.
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if ((changed and 48) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        if ((dirty and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1091073711,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)",
                )
            }
            val event = items[index]
            composer.startReplaceGroup(204621133)
            val isLive = selectedSection.value == EventSection.LIVE
            val sectionColor = sectionColor(selectedSection.value)
            // For example, with favourite ids {"e1"}, an event whose eventId is "e1" is marked as
            // a favourite.
            val isFav = event.eventId in favoriteIds.value
            // Outside the live section no live value is passed. Inside it, an event missing from
            // liveNow also gets null.
            val liveMw = if (isLive) (state as EventsUiState.Success).liveNow[event.eventId] else null
            composer.startReplaceGroup(422257223)
            val invalidToggle = composer.changedInstance(viewModel) or composer.changed(event)
            var toggleFavorite = composer.rememberedValue()
            // Empty marks a slot that was never written, so the first composition always builds
            // the action.
            if (invalidToggle || toggleFavorite == Composer.Companion.Empty) {
                toggleFavorite = ToggleFavoriteAction(viewModel, event)
                composer.updateRememberedValue(toggleFavorite)
            }
            val onToggleFavorite = toggleFavorite as Function0<Unit>
            composer.endReplaceGroup()
            composer.startReplaceGroup(422260065)
            val invalidSelect =
                composer.changed(isLive) or composer.changed(onGoLive) or composer.changed(event) or composer.changed(onEventSelected)
            var selectEvent = composer.rememberedValue()
            if (invalidSelect || selectEvent == Composer.Companion.Empty) {
                selectEvent = SelectEventAction(isLive, onGoLive, event, onEventSelected)
                composer.updateRememberedValue(selectEvent)
            }
            composer.endReplaceGroup()
            EventItem(event, sectionColor, isFav, liveMw, onToggleFavorite, selectEvent as Function0<Unit>, composer, 0, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
