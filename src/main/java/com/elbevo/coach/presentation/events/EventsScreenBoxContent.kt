/*
 * Draws the events screen inside a parent Box, switching on the UI state among a spinner, an error
 * panel with a retry button, an empty-section message, and the event list. In the list case it
 * reads two more flows from the view model: the approximate-search city and the load-more flag.
 * The list shows the cards in order, then a load-more row when more pages exist, then a footer
 * spacer. Each card gets the selected section and the favorite ids as State objects, so each card
 * reads them itself. The small helpers at the bottom only unwrap State values.
 */
package com.elbevo.coach.presentation.events

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.lazy.items

import com.elbevo.coach.data.remote.EventCard
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.PitwallDimGray
import com.elbevo.coach.presentation.theme.PitwallDivider
import com.elbevo.coach.presentation.theme.RacingAmber
import com.elbevo.coach.presentation.theme.RacingGreen
import com.elbevo.coach.presentation.theme.RacingRed

@Composable
internal fun BoxScope.EventsScreenBoxContent(
    viewModel: EventsViewModel,
    selectedSectionState: State<EventSection>,
    favoriteIdsState: State<Set<String>>,
    onGoLive: (EventCard) -> Unit,
    onEventSelected: (EventCard) -> Unit,
    uiStateState: State<EventsUiState>,
    searchQueryState: MutableState<String>
) {
    // The state is read here, in composition, so a new EventsUiState from the view model
    // recomposes this function and picks a new branch.
    when (val state = uiState(uiStateState)) {
        is EventsUiState.Loading -> {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = RacingGreen)
            }
        }

        is EventsUiState.Error -> {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        t("eventos.sem_rede"),
                        color = RacingRed,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        t("eventos.tres_fontes_falharam"),
                        color = PitwallDimGray,
                        fontSize = 12.sp
                    )
                    Spacer(Modifier.height(16.dp))
                    // The lambda reads the query only when the button is clicked, so a retry uses
                    // the search text as it stands then, not as it stood when the error first
                    // drew.
                    OutlinedButton(
                        onClick = { viewModel.loadEvents(searchQuery(searchQueryState)) },
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = RacingGreen)
                    ) {
                        Text(t("campeonato.tentar_novamente"))
                    }
                }
            }
        }

        is EventsUiState.Success -> {
            // An empty page gets a message chosen by the selected section, so an empty favorites
            // tab and an empty archive read differently.
            if (state.events.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // The when has no else branch, so a new EventSection value will not compile
                    // until it gets its own text here.
                    val msg =
                        when (selectedSection(selectedSectionState)) {
                            EventSection.FAVORITES -> t("eventos.vazio_favoritos")
                            EventSection.LIVE -> t("eventos.vazio_ao_vivo")
                            EventSection.UPCOMING -> t("eventos.vazio_em_breve")
                            EventSection.ARCHIVE -> t("eventos.vazio_arquivo")
                        }
                    Text(msg, color = PitwallDimGray)
                }
            } else {
                Column(modifier = Modifier.fillMaxSize()) {
                // This flow is collected only when there are events to show; a non-null city adds
                // an amber line above the list, and null adds nothing.
                val fallback = searchFallback(viewModel.searchFallbackFrom.collectAsState())
                fallback?.let { city ->
                    Text(
                        text = t("eventos.procura_aproximada", city),
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        color = RacingAmber,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // collectAsState is composable and cannot run in the LazyColumn builder, so it is
                // collected here and the State is read inside the load-more item below.
                val isLoadingMoreState = viewModel.isLoadingMore.collectAsState()
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    val events = state.events
                    // Each key joins the event id and the position, so two cards with the same
                    // eventId, such as "e7#0" and "e7#2", still get distinct keys, which
                    // LazyColumn requires.
                    items(
                        events.size,
                        key = EventItemKey({ index, it -> "${it.eventId}#$index" }, events),
                        contentType = EventItemContentType(events)
                    ) { index ->
                        EventsItemContent(
                            event = events[index],
                            uiState = state,
                            viewModel = viewModel,
                            onGoLive = onGoLive,
                            onEventSelected = onEventSelected,
                            selectedSectionState = selectedSectionState,
                            favoriteIdsState = favoriteIdsState
                        )
                    }
                    // The load-more row comes after the last card only while the success state
                    // says more pages exist; the footer below is added in every case.
                    if (state.hasMore) {
                        item {
                            EventsLoadMoreItem(
                                viewModel = viewModel,
                                isLoadingMore = isLoadingMore(isLoadingMoreState)
                            )
                        }
                    }
                    item {
                        EventsListFooter()
                    }
                }
                }
            }
        }
    }
}

/**
 * One event card of the list. In the live section a tap goes live, and the card shows what is on
 * track now (liveNow) when it is known.
 */
@Composable
private fun EventsItemContent(
    event: EventCard,
    uiState: EventsUiState.Success,
    viewModel: EventsViewModel,
    onGoLive: (EventCard) -> Unit,
    onEventSelected: (EventCard) -> Unit,
    selectedSectionState: State<EventSection>,
    favoriteIdsState: State<Set<String>>
) {
    // Both the click action and the live line depend on the section, so a card drawn in any other
    // section never shows a live line.
    val isLive = selectedSection(selectedSectionState) == EventSection.LIVE
    // An event missing from the liveNow map gets a null line, the same as a card outside the live
    // section.
    val liveLine = if (isLive) uiState.liveNow[event.eventId] else null
    // The remember keys rebuild each callback only when one of its inputs changes, so an unchanged
    // card gets the same lambda objects on recomposition.
    EventItem(
        event = event,
        accentColor = sectionColor(selectedSection(selectedSectionState)),
        isFavorite = event.eventId in favoriteIdsState.value,
        liveLine = liveLine,
        onFavToggle = remember(viewModel, event) { ToggleFavoriteAction(viewModel, event) },
        onClick = remember(isLive, onGoLive, event, onEventSelected) {
            // isLive is a key, so moving between sections rebuilds the click action with the new
            // mode instead of keeping the old one.
            SelectEventAction(isLive, onGoLive, event, onEventSelected)
        }
    )
}

/** The next-page button; a spinner stands in its place while the page loads. */
@Composable
private fun EventsLoadMoreItem(viewModel: EventsViewModel, isLoadingMore: Boolean) {
    Box(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // isLoadingMore is read from the State inside this item, so a change in the flag redraws
        // only this row, not the whole list.
        if (isLoadingMore) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = RacingGreen, strokeWidth = 2.dp)
        } else {
            // The click lambda is remembered per view model, so the button keeps one lambda object
            // across recompositions; a click requests the next page through loadMore.
            OutlinedButton(
                onClick = remember(viewModel) { { viewModel.loadMore() } },
                colors = ButtonDefaults.outlinedButtonColors(contentColor = RacingGreen),
                border = BorderStroke(1.dp, PitwallDivider)
            ) {
                Text(t("comum.carregar_mais"), fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            }
        }
    }
}

/** Ends the list with room under the last card. */
@Composable
private fun EventsListFooter() {
    // Leaves 16 dp below the last item, which adds to the list's 4 dp vertical content padding.
    Spacer(Modifier.height(16.dp))
}

/**
 * This helper and the ones after it return State.value, so each read happens in the composable
 * that calls it and ties recomposition to that caller.
 */
private fun uiState(state: State<EventsUiState>): EventsUiState {
    return state.value
}

private fun selectedSection(state: State<EventSection>): EventSection {
    return state.value
}

private fun searchQuery(state: MutableState<String>): String {
    return state.value
}

private fun searchFallback(state: State<String?>): String? {
    return state.value
}

private fun isLoadingMore(state: State<Boolean>): Boolean {
    return state.value
}
