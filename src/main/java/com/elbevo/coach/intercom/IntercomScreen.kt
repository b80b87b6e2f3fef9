/*
 * Renders the intercom screen as one scrolling list built from the IntercomViewModel state flows,
 * and starts the connection without a tap once sessions are known. IntercomScreen collects state,
 * form, output devices, sessions, settings and the mic-upgrade flag. It calls enterIntercom once,
 * then joins a single time through requestMicThenJoin, which asks only for missing permissions
 * before calling join. The reusable pickers each keep their own expanded flag: they show the
 * current value in a row and report a choice through a callback. ParticipantRow draws one
 * participant with a speaking border, a role badge, a clamped level bar and a mic or bell icon.
 */
package com.elbevo.coach.intercom

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.components.UserAvatar
import com.elbevo.coach.presentation.theme.pitwallBlack
import com.elbevo.coach.presentation.theme.pitwallCard
import com.elbevo.coach.presentation.theme.pitwallCardElevated
import com.elbevo.coach.presentation.theme.pitwallDimGray
import com.elbevo.coach.presentation.theme.pitwallGray
import com.elbevo.coach.presentation.theme.pitwallWhite
import com.elbevo.coach.presentation.theme.racingGreen
import com.elbevo.coach.session.RaceSession
import com.elbevo.coach.util.BatteryOptimizationHelper

@Composable
fun IntercomScreen(
    viewModel: IntercomViewModel,
    isHost: Boolean = false,
    isLocked: Boolean = false,
    onSettings: () -> Unit = {},
    onLeave: () -> Unit = {},
    onRetry: () -> Unit = {},
    onBack: () -> Unit
) {
    // Every collected flow drives recomposition, so each new emission rebuilds the item list below
    // from the latest values.
    val state by viewModel.state.collectAsState()
    val form by viewModel.form.collectAsState()
    val outputs by viewModel.outputDevices.collectAsState()
    val sessions by viewModel.sessions.collectAsState()

    // Keyed on Unit, so enterIntercom runs once when the screen enters composition and not again
    // on recomposition.
    LaunchedEffect(Unit) { viewModel.enterIntercom() }

    // Conexão imediata: assim que houver sessões (e seleção válida), pede mic se necessário e une.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { map ->
        if (map.isNotEmpty() && map[Manifest.permission.RECORD_AUDIO] != false) viewModel.join()
    }
    val context = LocalContext.current
    val needsMicUpgrade by viewModel.needsMicUpgrade.collectAsState()
    // Remembered guard that caps the automatic connect attempt at one for as long as this
    // composable stays in composition, however many times the keys change.
    var hasAutoJoined by remember { mutableStateOf(false) }
    // Re-runs whenever the session list, the connection state or the mic-upgrade flag changes.
    // Form is read but is not a key, so a form change alone does not restart this effect.
    LaunchedEffect(sessions, state.connection, needsMicUpgrade) {
        // Any loaded session counts as a selection even without an explicit pick. For example, a
        // null selectedSessionId with two sessions still gives true.
        val hasSelection = form.selectedSessionId != null || sessions.isNotEmpty()
        // A connect is wanted when fully disconnected, or when the view model flags that the mic
        // needs upgrading even while a connection exists.
        val needsConnect = state.connection == IntercomConnection.DISCONNECTED || needsMicUpgrade
        if (!hasAutoJoined && needsConnect && hasSelection) {
            hasAutoJoined = true
            requestMicThenJoin(viewModel, permissionLauncher, form, context)
        }
    }
    // Shared visibility flag. Both the header and the team section receive the same holder, so
    // either one can read or toggle it.
    val showSessionPicker = remember { mutableStateOf(false) }

    val isConnected = state.connection == IntercomConnection.CONNECTED
    val isConnecting = state.connection == IntercomConnection.CONNECTING
    val isReconnecting = state.connection == IntercomConnection.RECONNECTING
    // Null when no session matches the selected id. The session section, the team section and
    // roomName then get nulls.
    val selectedSession = sessions.firstOrNull { it.id == form.selectedSessionId }
    val roomName = selectedSession?.let { it.teamDisplayName() }

    val settings by viewModel.settings.collectAsState()
    // The battery-optimization status is read once, when the screen is first composed, and is not
    // re-read on recomposition. The holder is passed down to BatteryNotice as mutable state.
    val batteryIgnored = remember {
        mutableStateOf(
            BatteryOptimizationHelper.isIgnoringBatteryOptimizations(context),
        )
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(pitwallBlack)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item { IntercomHeader(onBack, onRetry, showSessionPicker) }
        item {
            IntercomSessionSection(
                isConnected,
                selectedSession,
                isConnecting,
                isReconnecting,
                roomName,
                form,
                sessions,
            )
        }
        // The TTS warning item exists only while text-to-speech is disabled in settings. Otherwise
        // it is left out of the list entirely.
        if (!settings.ttsEnabled) { item { TtsWarning(viewModel) } }
        item {
            ConnectionActions(
                isConnected, viewModel, isConnecting, isReconnecting, form, context, permissionLauncher, state
            )
        }
        item { ConnectionStatus(viewModel, state, outputs) }
        item { RoleSection(isHost, onRetry, onLeave, onSettings) }
        item { IntercomSettingsSection(viewModel, settings) }
        item { BatteryNotice(context, batteryIgnored) }
        item { TeamSection(showSessionPicker, viewModel, selectedSession, form, sessions) }
        item { ParticipantsHeader(state) }
        // With zero or one participant the empty-state card is shown instead of any rows.
        if (state.participants.size <= 1) {
            item { EmptyParticipants(isHost) }
        } else {
            // Rows are keyed by identity, and LazyColumn rejects duplicate keys, so every identity
            // in the list must be unique.
            items(state.participants, key = { it.identity }) { participant -> ParticipantRow(participant) }
        }
    }
}

/**
 * Audience members only listen, so they join at once with no permission check.
 */
internal fun requestMicThenJoin(
    model: IntercomViewModel,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    form: IntercomFormState,
    context: Context
) {
    if (form.role == IntercomRole.AUDIENCE) {
        model.join()
        return
    }
    // RECORD_AUDIO is always needed. BLUETOOTH_CONNECT is added only on Android 12 (API 31) and
    // above, where it became a runtime permission.
    val perms = mutableListOf(Manifest.permission.RECORD_AUDIO)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        perms.add(Manifest.permission.BLUETOOTH_CONNECT)
    }
    // Only the permissions not yet granted are requested. When nothing is missing, join is called
    // straight away and no dialog appears.
    val denied = perms.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
    if (denied.isEmpty()) model.join() else launcher.launch(denied.toTypedArray())
}

/** Seletor de equipa. */
@Composable
fun SessionPicker(sessions: List<RaceSession>, selectedId: String?, onSession: (String) -> Unit) {
    // Per-picker menu state. Each call site keeps its own expanded flag, which closes again on
    // dismiss or after a choice.
    var expanded by remember { mutableStateOf(false) }
    // Null when selectedId is null or no longer matches any session. The row then shows the
    // searching placeholder.
    val current = sessions.firstOrNull { it.id == selectedId }
    Box {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(pitwallCardElevated)
                .clickable(enabled = sessions.isNotEmpty()) { expanded = true }
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(t("intercom.equipa"), color = pitwallGray, fontSize = 12.sp, modifier = Modifier.weight(1f))
            Text(
                current?.teamDisplayName() ?: t("intercom.a_procurar_equipa"),
                color = pitwallWhite,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }, containerColor = pitwallCard) {
            sessions.forEach { session ->
                DropdownMenuItem(
                    text = { SessionItemText(session) },
                    onClick = { expanded = false; onSession(session.id) }
                )
            }
        }
    }
}

/**
 * Falls back in order: className when it is not blank, then pilotName, then a label built from
 * eventId. For example, a className of only spaces, a null pilotName and eventId 42 give "Evento
 * 42".
 */
internal fun RaceSession.teamDisplayName(): String =
    className.ifBlank { pilotName ?: "Evento $eventId" }

/** Seletor de papel. */
@Composable
fun RolePicker(role: IntercomRole, onRole: (IntercomRole) -> Unit, modifier: Modifier = Modifier) {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(pitwallCardElevated)
                .clickable { expanded = true }
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(t("intercom.papel"), color = pitwallGray, fontSize = 12.sp, modifier = Modifier.weight(1f))
            Text(role.displayLabel, color = pitwallWhite, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }, containerColor = pitwallCard) {
            // Lists every IntercomRole in declaration order, including the one already chosen.
            IntercomRole.entries.forEach { r ->
                DropdownMenuItem(
                    text = { RoleItemText(r) },
                    onClick = { expanded = false; onRole(r) }
                )
            }
        }
    }
}

/** Seletor do dispositivo de áudio. */
@Composable
fun OutputPicker(outputs: List<String>, selected: String?, onOutput: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(pitwallCardElevated)
                .clickable(enabled = outputs.isNotEmpty()) { expanded = true }
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(t("intercom.dispositivo_udio"), color = pitwallGray, fontSize = 11.sp, modifier = Modifier.weight(1f))
            // A null selection shows "Automático" rather than an empty label.
            Text(selected ?: "Automático", color = pitwallWhite, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }, containerColor = pitwallCard) {
            // Choices are the raw output strings, and the string tapped is returned unchanged
            // through onOutput.
            outputs.forEach { out ->
                DropdownMenuItem(
                    text = { OutputItemText(out) },
                    onClick = { expanded = false; onOutput(out) }
                )
            }
        }
    }
}

/** Participante: avatar + nome + insígnia + nível de áudio. */
@Composable
fun ParticipantRow(participant: Participant) {
    // Audience participants follow different rules for the speaking highlight and for the trailing
    // icon.
    val audience = participant.role == IntercomRole.AUDIENCE
    // Non-audience participants rely only on the speaking flag. Audience members also count as
    // speaking when their level is above 0.05, so a level of 0.1 turns the border green even when
    // speaking is false.
    val speaking = participant.speaking || (audience && participant.audioLevel > 0.05f)
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (speaking) Modifier.border(1.5.dp, racingGreen, RoundedCornerShape(10.dp)) else Modifier),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = pitwallCard),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // No image source is passed, so the avatar is drawn from the participant name alone.
            UserAvatar(null, participant.name, size = 38.dp)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(participant.name, color = pitwallWhite, fontWeight = FontWeight.Bold, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    Surface(shape = RoundedCornerShape(4.dp), color = pitwallCardElevated) {
                        ParticipantBadge(participant, audience)
                    }
                }
                LinearProgressIndicator(
                    progress = { participant.audioLevel.coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)),
                    color = racingGreen,
                    trackColor = pitwallCardElevated
                )
            }
            // Ouvintes mostram o sino; os restantes, o estado do microfone
            if (audience) {
                // The bell tint follows the same speaking rule as the border, so an audience
                // member above 0.05 shows a green bell.
                Icon(
                    Icons.Default.Notifications,
                    contentDescription = "Ouvinte / Recepção",
                    modifier = Modifier.size(20.dp),
                    tint = if (speaking) racingGreen else pitwallDimGray
                )
            } else {
                // A muted mic shows a gray close icon, and an open mic shows a green check. No
                // content description is set for it.
                Icon(
                    if (participant.micMuted) Icons.Default.Close else Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (participant.micMuted) pitwallDimGray else racingGreen
                )
            }
        }
    }
}
