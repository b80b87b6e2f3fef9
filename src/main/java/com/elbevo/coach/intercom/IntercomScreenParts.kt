/*
 * The pieces IntercomScreen lays out, one list item each, and the small labels its pickers and
 * buttons show. ConnectionActions, BatteryNotice and TeamSection draw the item classes beside
 * this file (IntercomItemContent, IntercomBatteryCardItem, IntercomCardContent).
 */
package com.elbevo.coach.intercom

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.data.local.AppLanguage
import com.elbevo.coach.data.local.AppSettings
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.pitwallCard
import com.elbevo.coach.presentation.theme.pitwallCardElevated
import com.elbevo.coach.presentation.theme.pitwallDimGray
import com.elbevo.coach.presentation.theme.pitwallGray
import com.elbevo.coach.presentation.theme.pitwallWhite
import com.elbevo.coach.presentation.theme.racingAmber
import com.elbevo.coach.presentation.theme.racingGreen
import com.elbevo.coach.presentation.theme.racingRed
import com.elbevo.coach.session.RaceSession

@Composable
private fun IntercomCard(content: @Composable ColumnScope.() -> Unit) {
    Card(shape = RoundedCornerShape(10.dp), colors = CardDefaults.cardColors(containerColor = pitwallCard)) {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
private fun SectionTitle(text: String, color: androidx.compose.ui.graphics.Color = pitwallGray) {
    Text(text, color = color, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
}

/** Back, the title, a reload of the sessions and the switch that opens the session card. */
@Composable
internal fun IntercomHeader(onBack: () -> Unit, onRetry: () -> Unit, showSessionPicker: MutableState<Boolean>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, t("comum.voltar"), tint = pitwallWhite) }
        Text(t("intercom.titulo"), color = pitwallWhite, fontWeight = FontWeight.Black, fontSize = 16.sp, modifier = Modifier.weight(1f))
        IconButton(onClick = onRetry) { Icon(Icons.Default.Refresh, t("campeonato.tentar_novamente"), tint = pitwallGray) }
        IconButton(onClick = { showSessionPicker.value = !showSessionPicker.value }) {
            Icon(Icons.Default.Settings, t("intercom.configura_sess"), tint = if (showSessionPicker.value) racingGreen else pitwallGray)
        }
    }
}

/** Which team the intercom is on, or is looking for, and the last error. */
@Composable
internal fun IntercomSessionSection(
    isConnected: Boolean,
    selectedSession: RaceSession?,
    isConnecting: Boolean,
    isReconnecting: Boolean,
    roomName: String?,
    form: IntercomFormState,
    sessions: List<RaceSession>,
) {
    IntercomCard {
        SectionTitle(t("intercom.intercom_boxes"), racingAmber)
        val line = when {
            isConnected -> roomName?.let { t("intercom.ligado_equipa", it) } ?: t("intercom.ligado")
            isConnecting -> roomName?.let { t("intercom.a_ligar_equipa", it) } ?: t("intercom.a_ligar")
            isReconnecting -> roomName?.let { t("intercom.a_reconectar_equipa", it) } ?: t("intercom.a_reconectar")
            selectedSession != null -> t("intercom.pronto_para_ligar_equipa", roomName.orEmpty())
            sessions.isEmpty() && form.message == null -> t("intercom.a_procurar_equipa")
            else -> null
        }
        line?.let { Text(it, color = if (isConnected) racingGreen else pitwallWhite, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
        form.message?.let { Text(it, color = racingAmber, fontSize = 12.sp) }
    }
}

/** Shown while the coach's voice is off on this phone. */
@Composable
internal fun TtsWarning(viewModel: IntercomViewModel) {
    IntercomCard {
        SectionTitle(t("intercom.voz_desligada_titulo"), racingAmber)
        Text(t("intercom.voz_desligada_descricao"), color = pitwallGray, fontSize = 12.sp)
        TextButton(onClick = { viewModel.setTtsEnabled(true) }) { Text(t("intercom.voz_desligada_botao"), color = racingGreen) }
    }
}

/** The mic button (or the listening monitor) and join / leave. */
@Composable
internal fun LazyItemScope.ConnectionActions(
    isConnected: Boolean,
    viewModel: IntercomViewModel,
    isConnecting: Boolean,
    isReconnecting: Boolean,
    form: IntercomFormState,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    state: IntercomState,
) {
    val formState = rememberUpdatedState(form)
    val intercomState = rememberUpdatedState(state)
    IntercomItemContent(isConnected, viewModel, isConnecting, isReconnecting, formState, context, permissionLauncher, intercomState)(this)
}

/** Connection state, speakerphone and the audio output. */
@Composable
internal fun ConnectionStatus(viewModel: IntercomViewModel, state: IntercomState, outputs: List<String>) {
    IntercomCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val (text, color) = when (state.connection) {
                IntercomConnection.CONNECTED -> t("intercom.status_ligado") to racingGreen
                IntercomConnection.CONNECTING -> t("intercom.status_a_ligar") to racingAmber
                IntercomConnection.RECONNECTING -> t("intercom.a_reconectar") to racingAmber
                IntercomConnection.DISCONNECTED -> t("intercom.status_desligado") to pitwallDimGray
            }
            Text("● $text", color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text("🔊", fontSize = 14.sp)
            Switch(checked = state.speakerOn, onCheckedChange = SetSpeakerphoneRef(viewModel))
        }
        OutputPicker(outputs, state.outputDevice, OutputSelectRef(viewModel))
    }
}

/** The host's shortcut to the settings, a retry and leaving the team. */
@Composable
internal fun RoleSection(isHost: Boolean, onRetry: () -> Unit, onLeave: () -> Unit, onSettings: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (isHost) TextButton(onClick = onSettings) { Text(t("intercom.configuracoes"), color = racingGreen) }
        TextButton(onClick = onRetry) { Text(t("campeonato.tentar_novamente"), color = pitwallGray) }
        TextButton(onClick = onLeave) { Text(t("intercom.desligar_intercom"), color = racingRed) }
    }
}

@Composable
private fun SettingToggle(title: String, description: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = pitwallWhite, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(description, color = pitwallGray, fontSize = 11.sp)
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** The team's voice alerts; each change is saved and broadcast to the team (team_settings). */
@Composable
internal fun IntercomSettingsSection(viewModel: IntercomViewModel, settings: AppSettings) {
    IntercomCard {
        SectionTitle(t("intercom.alertas_estrat_gia_voz_equipa"), racingAmber)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            AppLanguage.entries.forEach { language ->
                FilterChip(selected = settings.language == language, onClick = { viewModel.setLanguage(language) }, label = { Text(language.name) })
            }
        }
        SettingToggle(t("intercom.tempo_volta"), t("intercom.anuncia_tempo_exato_melhor_volta"), settings.announceLapTime, AnnounceLapTimeSetter(viewModel))
        SettingToggle(t("intercom.carro_frente_meta"), t("intercom.dita_imediatamente_numero_piloto_gap"), settings.announceFrontCar, AnnounceFrontCarSetter(viewModel))
        SettingToggle(t("intercom.carro_tras_cruzar_linha"), t("intercom.dita_numero_piloto_gap_consolidado"), settings.announceBackCar, AnnounceBackCarSetter(viewModel))
        SettingToggle(t("intercom.anuncio_ultrapassagens"), t("intercom.anuncia_subidas_descidas_posicao"), settings.announceOvertakes, AnnounceOvertakesSetter(viewModel))
        SettingToggle(t("intercom.alerta_ameaca_traseira"), t("intercom.gera_aviso_atencao_atras_colado"), settings.threatAlerts, ThreatAlertsSetter(viewModel))
        var gap by remember(settings.threatGapSec) { mutableFloatStateOf(settings.threatGapSec.toFloat()) }
        Text(t("intercom.limiar_ameaca_traseira") + ": %.1f s".format(gap), color = pitwallGray, fontSize = 11.sp)
        Slider(value = gap, onValueChange = { gap = it }, valueRange = 0.2f..2f, onValueChangeFinished = { viewModel.setThreatGapSec(gap.toDouble()) })
        SettingToggle(t("intercom.ritmo_alvo_recuperacao"), t("intercom.calcula_decimos_necessarios_para_alcanca"), settings.targetGainAlerts, TargetGainAlertsSetter(viewModel))
        SettingToggle(t("intercom.aviso_ritmo_estavel"), t("intercom.confirma_consistencia_voltas_isoladas"), settings.stablePaceAlerts, StablePaceAlertsSetter(viewModel))
    }
}

@Composable
internal fun LazyItemScope.BatteryNotice(context: Context, batteryIgnored: MutableState<Boolean>) {
    with(IntercomBatteryCardItem(context, batteryIgnored)) { Item() }
}

/** The session card: team picker, or the manual URL and token; opened from the header or here. */
@Composable
internal fun TeamSection(
    showSessionPicker: MutableState<Boolean>,
    viewModel: IntercomViewModel,
    selectedSession: RaceSession?,
    form: IntercomFormState,
    sessions: List<RaceSession>,
) {
    Card(shape = RoundedCornerShape(10.dp), colors = CardDefaults.cardColors(containerColor = pitwallCard)) {
        Row(Modifier.fillMaxWidth().clickable { showSessionPicker.value = !showSessionPicker.value }.padding(12.dp)) {
            SectionTitle(t("intercom.seccao_selecionar_sessao"))
        }
        if (showSessionPicker.value || form.advancedMode) IntercomCardContent(viewModel, selectedSession, form, sessions)
    }
}

@Composable
internal fun ParticipantsHeader(state: IntercomState) {
    SectionTitle(t("intercom.participantes_sala", state.participants.size))
}

@Composable
internal fun EmptyParticipants(isHost: Boolean) {
    IntercomCard {
        Text(t(if (isHost) "intercom.sem_participantes" else "intercom.sem_ninguem_no_radio"), color = pitwallGray, fontSize = 12.sp)
    }
}

/** The participant's role, as the room's metadata gives it. */
@Composable
internal fun ParticipantBadge(participant: Participant, audience: Boolean) {
    Text(participant.role.displayLabel, color = if (audience) pitwallGray else pitwallWhite, fontSize = 10.sp, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
}

@Composable
internal fun SessionItemText(session: RaceSession) {
    Text((if (session.isActive) "● " else "") + session.teamDisplayName(), color = if (session.isActive) racingGreen else pitwallWhite)
}

@Composable
internal fun RoleItemText(role: IntercomRole) = Text(role.displayLabel, color = pitwallWhite)

@Composable
internal fun OutputItemText(output: String) = Text(output, color = pitwallWhite)

@Composable
internal fun IntercomTextField(value: String, onValueChange: (String) -> Unit, label: String, placeholder: String? = null) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
internal fun IntercomButtonLabel(micEnabled: Boolean) {
    Text(t(if (micEnabled) "intercom.mic_aberto" else "intercom.mic_mutado"), fontWeight = FontWeight.Black, fontSize = 16.sp)
}

@Composable
internal fun IntercomJoinLabel(formState: State<IntercomFormState>) {
    Text(t(if (formState.value.loading) "intercom.a_preparar_radio" else "intercom.botao_ligar_intercom"), fontWeight = FontWeight.Black)
}

@Composable
internal fun IntercomLeaveLabel() {
    Text(t("intercom.botao_sair"), fontWeight = FontWeight.Black)
}

/** For listeners: what the room is sending, whether anyone is there, or why it failed. */
@Composable
internal fun AudioReceiveMonitor(
    isActive: Boolean,
    incomingAudioLevel: Float,
    isReceivingAudio: Boolean,
    hasPresence: Boolean,
    engineError: String?,
) {
    LinearProgressIndicator(
        progress = { if (isActive) incomingAudioLevel.coerceIn(0f, 1f) else 0f },
        modifier = Modifier.fillMaxWidth().height(6.dp),
        color = racingGreen,
        trackColor = pitwallCardElevated,
    )
    val (text, color) = when {
        engineError != null -> engineError to racingRed
        !isActive -> t("intercom.status_desligado") to pitwallDimGray
        isReceivingAudio -> t("intercom.voz_direto") to racingGreen
        hasPresence -> t("intercom.ligado_direto") to pitwallGray
        else -> t("intercom.sem_ninguem_no_radio") to pitwallDimGray
    }
    Text(text, color = color, fontSize = 11.sp)
}

@Composable
internal fun batteryButtonLabel() {
    Text(t("definicoes.bateria_botao_desativar"), color = racingAmber, fontSize = 12.sp)
}
