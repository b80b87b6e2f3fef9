/*
 * Runs a two-step picker in one column, first a race search and then, for the chosen race, a pilot
 * list, both read from the view model's uiState. The step shown depends on state.step and on
 * whether a race is selected. In eventOnly mode, choosing a race hands the card straight to the
 * host and the pilot step is never entered. Choosing a pilot passes it to the host together with
 * its race card. The back arrow returns from the pilot step to the search, and from the search
 * leaves the screen.
 */
package com.elbevo.coach.session

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.data.remote.EventCard
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.pitwallBlack
import com.elbevo.coach.presentation.theme.pitwallCardElevated
import com.elbevo.coach.presentation.theme.pitwallGray
import com.elbevo.coach.presentation.theme.pitwallWhite
import com.elbevo.coach.presentation.theme.racingAmber
import com.elbevo.coach.presentation.theme.racingGreen
import com.elbevo.coach.presentation.theme.racingRed

/** Local e data de um evento numa linha: "Braga, PT · 12 Mai 2025"; as partes vazias ficam de fora. */
internal fun eventLocationAndDate(card: EventCard): String = listOf(
    listOf(card.location, card.country).filter { it.isNotBlank() }.joinToString(", "),
    listOf(card.dayFrom, card.monthFrom, card.yearFrom).filter { it.isNotBlank() }.joinToString(" "),
).filter { it.isNotBlank() }.joinToString(" · ")

/**
 * Escolha da corrida e, com [eventOnly] falso, do piloto da equipa nessa corrida (catálogo ElbeVo,
 * Everlaps e LiveRC através do EventRepository). [onEventPicked] recebe a corrida escolhida quando
 * só se escolhe a corrida; [onPilotPicked] recebe o piloto e a sua corrida.
 */
@Composable
fun TeamPilotPickerScreen(
    viewModel: TeamPilotPickerViewModel,
    eventOnly: Boolean,
    onEventPicked: (EventCard) -> Unit,
    onPilotPicked: (ClassParticipant, EventCard) -> Unit,
    onBack: () -> Unit,
) {
    val state by viewModel.uiState.collectAsState()
    val event = state.selectedEvent
    // Remembered for the same eventOnly and view model. In eventOnly mode the card goes to
    // onEventPicked; otherwise it goes to viewModel.selectEvent.
    val onSelectEvent: (EventCard) -> Unit = remember(eventOnly, viewModel) {
        { card -> if (eventOnly) onEventPicked(card) else viewModel.selectEvent(card) }
    }
    Column(
        Modifier.fillMaxSize().background(pitwallBlack).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row {
            // In the pilot step the arrow steps back inside the picker; otherwise onBack leaves
            // it.
            TextButton(onClick = { if (state.step == TeamPilotPickerStep.PILOT) viewModel.backToEvents() else onBack() }) { Text("←") }
            Text(
                t(if (eventOnly) "equipa.escolhe_corrida_para_equipa" else "equipa.escolher_piloto_titulo"),
                color = pitwallWhite, fontSize = 18.sp, fontWeight = FontWeight.Black,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
        // The search is shown in the EVENT step, and also whenever no race is selected, so the
        // pilot list is never drawn without a race.
        if (state.step == TeamPilotPickerStep.EVENT || event == null) {
            // The step label appears only in two-step mode.
            if (!eventOnly) Text(t("equipa.passo_1_corrida"), color = racingGreen, fontSize = 11.sp, fontWeight = FontWeight.Black)
            OutlinedTextField(
                value = state.eventQuery, onValueChange = viewModel::setEventQuery, singleLine = true,
                label = { Text(t("equipa.procurar_corrida")) }, modifier = Modifier.fillMaxWidth(),
            )
            Button(onClick = viewModel::searchEvents, enabled = !state.eventLoading) { Text(t("equipa.procurar_corrida")) }
            // When the view model reports approximate results, an amber notice built from its
            // value is shown.
            state.approximateNotice?.let { Text(t("equipa.sem_resultados_aproximados", it), color = racingAmber, fontSize = 11.sp) }
            state.eventError?.let { Text(it, color = racingRed, fontSize = 12.sp) }
            when {
                // An empty search result takes precedence. Otherwise the search hint shows
                // whenever there are no results and nothing is loading, including before the first
                // search.
                state.eventEmpty -> PickerEmpty(t("equipa.sem_corridas"), t("equipa.sem_corridas_subtitulo"))
                state.eventResults.isEmpty() && !state.eventLoading ->
                    PickerEmpty(t("equipa.procura_corrida_hint"), t("equipa.procura_corrida_hint_subtitulo"))
            }
            val results = state.eventResults
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Items are counted from the results list. The keys come from TeamPilotEventKey
                // with an eventId selector, and the content type from TeamPilotEventTypeOf; each
                // row hands its card to onSelectEvent.
                items(
                    count = results.size,
                    key = TeamPilotEventKey({ it.eventId }, results),
                    contentType = TeamPilotEventTypeOf(TeamPilotEventNullKey, results),
                    itemContent = { index -> TeamPilotEventItem(results, onSelectEvent)(this, index) },
                )
            }
        } else {
            Text(t("equipa.passo_2_piloto"), color = racingGreen, fontSize = 11.sp, fontWeight = FontWeight.Black)
            Text(event.name, color = pitwallWhite, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            OutlinedTextField(
                value = state.pilotQuery, onValueChange = viewModel::setPilotQuery, singleLine = true,
                label = { Text(t("equipa.procurar_piloto_corrida")) }, modifier = Modifier.fillMaxWidth(),
            )
            state.participantError?.let { Text(it, color = racingRed, fontSize = 12.sp) }
            when {
                state.participantEmpty -> PickerEmpty(t("equipa.sem_pilotos"), t("equipa.sem_pilotos_subtitulo"))
                // The filter-empty message needs a non-blank query, no participants and no load in
                // progress, and it gives way to participantEmpty.
                state.participants.isEmpty() && !state.participantLoading && state.pilotQuery.isNotBlank() ->
                    PickerEmpty(t("equipa.sem_pilotos_filtro"), t("equipa.sem_pilotos_filtro_subtitulo"))
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(state.participants) { picked ->
                    val onClick = remember(picked, event) { TeamPilotParticipantClick({ onPilotPicked(it, event) }, picked) }
                    Surface(
                        Modifier.fillMaxWidth().clickable(onClick = onClick),
                        shape = RoundedCornerShape(8.dp), color = pitwallCardElevated,
                    ) {
                        Column(Modifier.padding(10.dp)) {
                            // Rows read "#car name" on the first line, then the class name and the
                            // transponder.
                            Text(
                                "#${picked.participant.carNumber} ${picked.participant.name}",
                                color = pitwallWhite, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                            )
                            Text(
                                "${picked.raceClass.name} · ${t("equipa.transponder_n", picked.participant.transponder)}",
                                color = pitwallGray, fontSize = 11.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun PickerEmpty(title: String, subtitle: String) {
    Column(Modifier.padding(vertical = 12.dp)) {
        Text(title, color = pitwallWhite, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = pitwallGray, fontSize = 12.sp)
    }
}
