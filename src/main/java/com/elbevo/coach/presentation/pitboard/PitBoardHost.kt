/*
 * Connects the pit board view model to the screen and to two overlays drawn on top of it. The host
 * collects the view model's flows as Compose state and builds action objects from the view model,
 * then passes both to PitBoardScreen. Two local flags, alertsOpen and suggestionOpen, decide
 * whether the alerts sheet and the suggestion dialog are composed. The screen's onConfirm and
 * onOpenAlerts set the first flag, onCancel sets the second, and each overlay's dismiss clears its
 * own flag. The view model's suggestion state feeds both overlays, and both use the same send
 * action.
 */
package com.elbevo.coach.presentation.pitboard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elbevo.coach.SendSuggestionRef
import com.elbevo.coach.SetAlertRef
import com.elbevo.coach.SetFollowEnabledRef
import com.elbevo.coach.SetFollowModeRef
import com.elbevo.coach.ToggleFollowRef
import com.elbevo.coach.ToggleTtsRef
import com.elbevo.coach.data.local.FavoritePilotEntity
import com.elbevo.coach.data.repository.ConnectionState
import com.elbevo.coach.domain.model.CompetitorTelemetry
import com.elbevo.coach.i18n.t

/**
 * O pit board ligado ao [PitBoardViewModel]: o ecrã, a folha dos alertas (engrenagem verde, botão
 * do intercom da barra de baixo e ⚙ da barra de voz) e o diálogo de sugestão (engrenagem
 * vermelha). O modo vem de fora e cada troca vai para [onModeChange], que o guarda.
 */
@Composable
fun PitBoardHost(
    viewModel: PitBoardViewModel,
    pilotName: String,
    selectedTransponder: String?,
    mode: PitBoardMode,
    onModeChange: (PitBoardMode) -> Unit,
    onShowHistory: () -> Unit,
    onPickMe: (CompetitorTelemetry) -> Unit,
    onBrowse: () -> Unit,
    onStopSession: () -> Unit,
    favoritePilots: List<FavoritePilotEntity> = emptyList(),
) {
    // Each collectAsState recomposes the host when its flow emits, so the screen and overlays
    // below always read the latest values.
    val analysis by viewModel.analysis.collectAsState()
    val connected by viewModel.connected.collectAsState()
    val remainingTime by viewModel.remainingTime.collectAsState()
    val snapshot by viewModel.snapshot.collectAsState()
    val follow by viewModel.follow.collectAsState()
    val liveAlerts by viewModel.liveAlerts.collectAsState()
    val ttsEnabled by viewModel.ttsEnabled.collectAsState()
    val suggestion by viewModel.suggestion.collectAsState()
    // Keyed on viewModel, these objects are built once per view model instance. The screen and
    // overlays get the same callback objects across recompositions, and new ones only when a
    // different view model is passed.
    val toggleTts = remember(viewModel) { ToggleTtsRef(viewModel) }
    val setAlert = remember(viewModel) { SetAlertRef(viewModel) }
    val setFollowEnabled = remember(viewModel) { SetFollowEnabledRef(viewModel) }
    val setFollowMode = remember(viewModel) { SetFollowModeRef(viewModel) }
    val toggleFollow = remember(viewModel) { ToggleFollowRef(viewModel) }
    val sendSuggestion = remember(viewModel) { SendSuggestionRef(viewModel) }
    // Plain remember keeps the flags only while the host stays in the composition; they start
    // closed again when it returns.
    var alertsOpen by remember { mutableStateOf(false) }
    var suggestionOpen by remember { mutableStateOf(false) }

    // onCancel opens the suggestion dialog and onConfirm opens the alerts sheet. pitDetail falls
    // back to an empty string when there is no snapshot, header or session name.
    PitBoardScreen(
        pilotName = pilotName,
        remainingTime = remainingTime,
        analysis = analysis,
        connected = connected,
        mode = mode,
        onModeChange = onModeChange,
        onShowHistory = onShowHistory,
        onCancel = { suggestionOpen = true },
        onConfirm = { alertsOpen = true },
        pitDetail = snapshot?.header?.sessionName.orEmpty(),
        pitStatus = t(
            when (connected) {
                // Any other connection state maps to the offline key.
                ConnectionState.CONNECTED -> "pitboard.status_live"
                ConnectionState.CONNECTING -> "pitboard.status_conectar"
                else -> "pitboard.status_offline"
            },
        ),
        snapshot = snapshot,
        selectedTransponder = selectedTransponder,
        follow = follow,
        onFollowEnabled = setFollowEnabled,
        onFollowMode = setFollowMode,
        onFollowToggle = toggleFollow,
        onPickMe = onPickMe,
        onBrowse = onBrowse,
        onOpenAlerts = { alertsOpen = true },
        favoritePilots = favoritePilots,
    )
    if (alertsOpen) {
        // hasFocusPilot is true for any non-null transponder, even an empty one.
        LiveAlertsSheet(
            enabled = liveAlerts,
            hasFocusPilot = selectedTransponder != null,
            suggestionState = suggestion,
            ttsEnabled = ttsEnabled,
            onToggle = setAlert,
            onTtsToggle = toggleTts,
            onStopSession = onStopSession,
            onSuggest = sendSuggestion,
            onDismiss = { alertsOpen = false },
        )
    }
    // Nothing closes one overlay when the other opens, so both can be composed at the same time.
    if (suggestionOpen) {
        SuggestionDialog(suggestion, sendSuggestion) { suggestionOpen = false }
    }
}

/** Diálogo "o que correu bem ou mal?": o texto segue com a prova e a manga em curso. */
@Composable
private fun SuggestionDialog(state: SuggestionState, onSend: (String) -> Unit, onDismiss: () -> Unit) {
    // The draft lives inside the dialog, so closing it throws away unsent text, and reopening it
    // starts empty.
    var text by remember { mutableStateOf("") }
    // Send trims the draft and clears it at once, before the state reports Sent or Failed. The
    // button stays disabled for blank text and while the state is Sending.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(t("pitboard.sugestao_dialogo_titulo")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(t("pitboard.sugestao_dialogo_desc"))
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(t("pitboard.sugestao_placeholder")) },
                    minLines = 3,
                )
                // Sent shows a fixed translated line and Failed shows the view model's message as
                // given. Every other state adds nothing below the field.
                when (state) {
                    is SuggestionState.Sent -> Text(t("pitboard.sugestao_sucesso"))
                    is SuggestionState.Failed -> Text(state.message)
                    else -> Unit
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSend(text.trim()); text = "" },
                enabled = text.isNotBlank() && state != SuggestionState.Sending,
            ) { Text(t("pitboard.sugestao_enviar")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(t("comum.fechar")) } },
        modifier = Modifier.padding(8.dp),
    )
}
