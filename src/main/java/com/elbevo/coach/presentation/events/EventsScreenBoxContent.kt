package com.elbevo.coach.presentation.events

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elbevo.coach.data.remote.EventCard
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.PitwallDimGray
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
                    OutlinedButton(
                        onClick = { viewModel.loadEvents(searchQuery(searchQueryState)) },
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = RacingGreen)
                    ) {
                        Text(t("eventos.tentar_novamente"))
                    }
                }
            }
        }

        is EventsUiState.Success -> {
            if (state.events.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // The when is used as a value, so adding an EventSection constant will not
                    // compile until it gets its own empty message here.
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
                // Null means the results match the query directly, and no notice is shown.
                val fallback = searchFallback(viewModel.searchFallbackFrom.collectAsState())
                fallback?.let { city ->
                    Text(
                        text = t(
                            "eventos.procura_aproximada",
                            arrayOf(city)
                        ),
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        color = RacingAmber,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // Collected here because the LazyColumn content lambda is not composable. The
                // value is read inside the item block, so only that row depends on it.
                val isLoadingMoreState = viewModel.isLoadingMore.collectAsState()
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    val events = state.events
                    itemsIndexed(
                        events,
                        key = { index, it -> "${it.eventId}#$index" }
                    ) { _, event ->
                        EventsItemContent(
                            event = event,
                            uiState = state,
                            viewModel = viewModel,
                            onGoLive = onGoLive,
                            onEventSelected = onEventSelected,
                            selectedSectionState = selectedSectionState,
                            favoriteIdsState = favoriteIdsState
                        )
                    }
                    // The load-more row appears only while the state says more pages exist, and it
                    // always sits before the footer.
                    if (state.hasMore) {
                        item {
                            EventsLoadMoreItem(
                                viewModel = viewModel,
                                isLoadingMore = isLoadingMore(isLoadingMoreState)
                            )
                        }
                    }
                    // The footer is added even when there is no further page, so it always ends
                    // the list.
                    item {
                        EventsListFooter()
                    }
                }
            }
        }
    }
}

/**
 * These helpers only read .value. When called during composition, that read makes this composable
 * recompose on each change.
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
