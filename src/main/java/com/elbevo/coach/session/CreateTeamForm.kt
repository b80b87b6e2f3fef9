/*
 * Renders the team-creation form. Its field values live in MutableState objects owned by the
 * caller, so they survive the dialog closing and can be reset elsewhere. Typing writes straight
 * into those states. One button closes the dialog and hands control to onPickPilotForCreate. The
 * main button fills blank fields with defaults, passes them to viewModel.createDraft and then
 * closes the dialog. It is enabled only while a team or pilot name is filled in and the UI state
 * grants team access.
 */
package com.elbevo.coach.session

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.pitwallBlack
import com.elbevo.coach.presentation.theme.pitwallGray
import com.elbevo.coach.presentation.theme.racingGreen

/**
 * eventId is only a fallback, used when teamEventIdInput is blank, and state is read solely for
 * its hasTeamAccess flag.
 */
@Composable
fun CreateTeamForm(onPickPilotForCreate: () -> Unit, viewModel: RaceSessionViewModel, eventId: String?, teamNameInput: MutableState<String>, pilotNameInput: MutableState<String>, transponderInput: MutableState<String>, showCreateDialog: MutableState<Boolean>, state: State<RaceSessionUiState>, teamEventIdInput: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Text(t("equipa.criar_nova_equipa"), color = racingGreen, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
        Text(t("equipa.nome_tua_equipa_para_iniciares"), color = pitwallGray, fontSize = 12.sp)
        OutlinedTextField(value = teamNameInput.value, onValueChange = { teamNameInput.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text(t("equipa.nome_equipa")) }, singleLine = true)
        OutlinedTextField(value = pilotNameInput.value, onValueChange = { pilotNameInput.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text(t("equipa.nome_piloto")) }, singleLine = true)
        OutlinedTextField(value = transponderInput.value, onValueChange = { transponderInput.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text(t("equipa.transponder_opcional")) }, singleLine = true)
        // Closes the create dialog first and then calls onPickPilotForCreate; no draft is created
        // on this path.
        OutlinedButton(onClick = {
            showCreateDialog.value = false
            onPickPilotForCreate()
        }, modifier = Modifier.fillMaxWidth()) { Text(t("equipa.escolher_piloto_de_outro_clube")) }
        // Blank checks use ifBlank, so whitespace-only input counts as empty. Example: with the
        // event field blank, eventId null and the clock at 987654321 ms, the event id is
        // "team-54321". A blank transponder becomes null instead of an empty string.
        Button(onClick = {
            val raceEventId = teamEventIdInput.value.ifBlank { eventId ?: "team-${System.currentTimeMillis() % 100000}" }
            val teamName = teamNameInput.value.ifBlank { "A Minha Equipa" }
            val pilotName = pilotNameInput.value.ifBlank { "Piloto" }
            val transponder = transponderInput.value.ifBlank { null }
            viewModel.createDraft(raceEventId, teamName, pilotName, transponder)
            showCreateDialog.value = false
        }, modifier = Modifier
            .fillMaxWidth()
            .height(46.dp), enabled = (teamNameInput.value.isNotBlank() || pilotNameInput.value.isNotBlank()) && state.value.hasTeamAccess, shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = racingGreen, contentColor = pitwallBlack)) {
            Text(t("equipa.iniciar_sessao_equipa"), fontWeight = FontWeight.Bold)
        }
    }
}
