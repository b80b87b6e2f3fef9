/*
 * Renders the whole team area as one lazy list, driven by the view model's state flow and sending
 * every user action back to the view model. Without a current user, the list stops after a login
 * prompt. Otherwise it shows the pass card, invite redemption, the create button, one row per
 * session and, for the selected session, its detail sections. Owner-only controls are chosen by
 * comparing the session's ownerUserId with the current user. Picker results from the host arrive
 * through LaunchedEffects keyed on the returned values. Each effect applies the value and then
 * resets the shared states to null so the next pick fires again.
 */
package com.elbevo.coach.session

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.i18n.t
import com.elbevo.coach.notification.TeamNotificationHelper
import com.elbevo.coach.presentation.theme.pitwallBlack
import com.elbevo.coach.presentation.theme.pitwallCard
import com.elbevo.coach.presentation.theme.pitwallGray
import com.elbevo.coach.presentation.theme.pitwallWhite
import com.elbevo.coach.presentation.theme.racingAmber
import com.elbevo.coach.presentation.theme.racingGreen
import com.elbevo.coach.qr.InviteCodeHelper
import com.elbevo.coach.qr.QrInviteCard

/**
 * O ecrã da equipa: as sessões da conta, criar uma equipa, entrar por convite, o passe, e da equipa
 * escolhida o piloto e a corrida, iniciar/terminar/apagar, convites, membros, ligações entre
 * equipas e os alertas partilhados.
 *
 * O anfitrião guarda os estados da escolha de piloto e corrida: antes de [onPickPilot] o ecrã põe
 * em [pilotPickTargetSessionId] a equipa a mudar (null: a equipa a criar), e antes de [onPickEvent]
 * põe [eventPickTargetSessionId]. O piloto escolhido volta em pickedTeamPilot*, a corrida em
 * [eventPickChosenEventId]; o ecrã aplica-os e limpa-os. Um código em [prefilledInviteCode] (da
 * notificação ou de um link pitwall://invites/...) enche o campo do convite.
 */
@Composable
fun RaceSessionScreen(
    viewModel: RaceSessionViewModel,
    selectedEventId: String?,
    prefilledInviteCode: MutableState<String?>,
    showSubscriptionDialog: MutableState<Boolean>,
    pilotPickTargetSessionId: MutableState<String?>,
    pickedTeamPilotName: MutableState<String?>,
    pickedTeamPilotTransponder: MutableState<String?>,
    pickedTeamPilotClassName: MutableState<String?>,
    pickedTeamPilotEventId: MutableState<String?>,
    eventPickTargetSessionId: MutableState<String?>,
    eventPickChosenEventId: MutableState<String?>,
    onPickPilot: () -> Unit,
    onPickEvent: () -> Unit,
    onOpenIntercom: () -> Unit,
    onLogin: () -> Unit,
) {
    // Kept as a State rather than only unwrapped, because RaceSessionMessageItem and
    // CreateTeamForm receive it and read the latest value themselves; ui is this composition's
    // snapshot.
    val state = viewModel.state.collectAsState()
    val ui = state.value
    val context = LocalContext.current
    val showCreateDialog = remember { mutableStateOf(false) }
    val teamNameInput = remember { mutableStateOf("") }
    val pilotNameInput = remember { mutableStateOf("") }
    val transponderInput = remember { mutableStateOf("") }
    val teamEventIdInput = remember { mutableStateOf("") }
    // What the create form goes back to on cancel: the pilot picked for it, or blank.
    val createDefaults = remember { mutableStateOf(listOf<String?>(null, null, null, null)) }
    // Text of the redeem field; it is filled by hand or from prefilledInviteCode.
    val codeInput = remember { mutableStateOf("") }

    // Setting prefilledInviteCode back to null restarts this effect with null, which does nothing,
    // and lets the same code be delivered again later. When extractCode finds no code, the raw
    // text goes into the field unchanged.
    LaunchedEffect(prefilledInviteCode.value) {
        prefilledInviteCode.value?.let { raw ->
            codeInput.value = InviteCodeHelper.extractCode(raw) ?: raw
            prefilledInviteCode.value = null
        }
    }
    // A non-null pilot name means the host returned from the picker. A set target changes that
    // existing team's pilot. A null target fills the create form instead, using the picked class
    // name as the team name and reopening the dialog.
    LaunchedEffect(pickedTeamPilotName.value) {
        val name = pickedTeamPilotName.value ?: return@LaunchedEffect
        val target = pilotPickTargetSessionId.value
        if (target != null) {
            viewModel.changeSessionPilot(target, name, pickedTeamPilotTransponder.value)
        } else {
            // The order class, pilot, transponder, event must match the destructuring used by the
            // create dialog, because that dialog restores these four values on reset.
            createDefaults.value = listOf(pickedTeamPilotClassName.value, name, pickedTeamPilotTransponder.value, pickedTeamPilotEventId.value)
            teamNameInput.value = pickedTeamPilotClassName.value.orEmpty()
            pilotNameInput.value = name
            transponderInput.value = pickedTeamPilotTransponder.value.orEmpty()
            teamEventIdInput.value = pickedTeamPilotEventId.value.orEmpty()
            showCreateDialog.value = true
        }
        // The target is cleared too, so every later pick must set it again. Clearing the name
        // restarts the effect, which then returns early.
        listOf(pilotPickTargetSessionId, pickedTeamPilotName, pickedTeamPilotTransponder, pickedTeamPilotClassName, pickedTeamPilotEventId)
            .forEach { it.value = null }
    }
    // If no target team was set, the chosen event is discarded, but both states are still cleared
    // so a repeat choice of the same event is seen.
    LaunchedEffect(eventPickChosenEventId.value) {
        val chosen = eventPickChosenEventId.value ?: return@LaunchedEffect
        eventPickTargetSessionId.value?.let { viewModel.changeSessionEvent(it, chosen) }
        eventPickTargetSessionId.value = null
        eventPickChosenEventId.value = null
    }
    // A team config received from the owner is announced, with who changed it.
    LaunchedEffect(viewModel) {
        // The flow is collected for as long as this view model is shown, and null emissions are
        // skipped. The team name is read from viewModel.state.value at emission time, so it
        // follows the current selection rather than the ui snapshot. A missing role or name
        // becomes an empty string.
        viewModel.configuracaoDaEquipa.recebida.collect { config ->
            if (config != null) TeamNotificationHelper.notifyAlertsUpdated(
                context, teamName(viewModel.state.value.selected), config.lastUpdatedByRole.orEmpty(),
                config.lastUpdatedByName.orEmpty(), viewModel.textosDeFora,
            )
        }
    }

    LazyColumn(
        Modifier.fillMaxSize().background(pitwallBlack).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { Heading(t("equipa.titulo")) }
        item { RaceSessionMessageItem(state) }
        // Only the heading, the message and the login prompt are emitted here; return@LazyColumn
        // stops every later item from being added.
        if (ui.currentUserId == null) {
            item {
                Text(t("equipa.inicia_sessao_para_gerir_tua"), color = pitwallGray, fontSize = 13.sp)
                Button(onClick = onLogin) { Text(t("equipa.iniciar_sess_registar")) }
            }
            return@LazyColumn
        }
        item { PassCard(viewModel, ui) }
        item {
            Section(t("equipa.entrar_por_convite")) {
                OutlinedTextField(codeInput.value, { codeInput.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(t("equipa.codigo_convite")) })
                // The same code extraction as for prefilled codes is applied to typed text. The
                // button is disabled while a request is loading.
                Button(onClick = { viewModel.redeem(InviteCodeHelper.extractCode(codeInput.value) ?: codeInput.value) }, enabled = !ui.loading) {
                    Text(t("equipa.usar_convite"))
                }
                // The invite message is green when the invite was accepted and amber otherwise.
                ui.inviteMessage?.let { Text(it, color = if (ui.inviteAccepted) racingGreen else racingAmber, fontSize = 12.sp) }
            }
        }
        item {
            // Without team access, the host's subscription dialog is raised instead of the create
            // form.
            Button(onClick = {
                if (ui.hasTeamAccess) showCreateDialog.value = true else showSubscriptionDialog.value = true
            }) { Text(t("equipa.criar_equipa")) }
        }
        if (ui.sessions.isEmpty()) item { Text(t("equipa.sem_equipas_titulo"), color = pitwallGray) }
        // Rows are keyed by session id, so each row keeps its identity when the list changes
        // order.
        ui.sessions.forEach { session ->
            item(key = session.id) { SessionRow(viewModel, ui, session) }
        }
        // The two pick callbacks record the selected team's id as the target before handing
        // control to the host, so the returned pilot or event is applied to that team.
        ui.selected?.let { selected ->
            selectedTeamItems(viewModel, ui, selected, showSubscriptionDialog, onOpenIntercom, onPickPilot = {
                pilotPickTargetSessionId.value = selected.id
                onPickPilot()
            }, onPickEvent = {
                eventPickTargetSessionId.value = selected.id
                onPickEvent()
            })
        }
    }

    if (showCreateDialog.value) {
        // Four-way destructuring of the list; createDefaults is only ever set to four-element
        // lists, so every component exists.
        val (className, pilotName, transponder, eventId) = createDefaults.value
        AlertDialog(
            onDismissRequest = { showCreateDialog.value = false },
            text = {
                CreateTeamForm(
                    onPickPilotForCreate = { pilotPickTargetSessionId.value = null; onPickPilot() },
                    viewModel = viewModel, eventId = selectedEventId, teamNameInput = teamNameInput,
                    pilotNameInput = pilotNameInput, transponderInput = transponderInput,
                    showCreateDialog = showCreateDialog, state = state, teamEventIdInput = teamEventIdInput,
                )
            },
            confirmButton = {},
            dismissButton = {
                ResetCreateDialogButton(className, pilotName, transponder, eventId, showCreateDialog, teamNameInput, pilotNameInput, transponderInput, teamEventIdInput)
            },
        )
    }
}

/**
 * The fallbacks are a non-blank className, then pilotName, then the id, then an empty string for a
 * null session. For example, className "  " with pilotName null gives the session id. A blank
 * pilotName is not skipped.
 */
private fun teamName(session: RaceSession?): String =
    session?.className?.ifBlank { null } ?: session?.pilotName ?: session?.id.orEmpty()

/**
 * The when checks unlimited access first, then an active pass, and only then offers purchase
 * buttons.
 */
@Composable
private fun PassCard(viewModel: RaceSessionViewModel, ui: RaceSessionUiState) {
    val context = LocalContext.current
    Section(t("equipa.equipa")) {
        val pass = ui.passStatus
        when {
            ui.unlimited -> Text(t("equipa.acesso_ilimitado_admin"), color = racingGreen)
            pass?.active == true -> Text(t("equipa.passe_activo_ate", pass.expiresAt.orEmpty()), color = racingGreen)
            else -> {
                Text(t("equipa.sem_passe_equipa"), color = racingAmber, fontWeight = FontWeight.Bold)
                Text(t("equipa.passe_permite_criar_equipas_usar"), color = pitwallGray, fontSize = 12.sp)
                // A null pass or null prices shows no buttons. The price is cents over 100 with
                // two decimals, so 1999 shows as 19.99, with the default locale's decimal
                // separator. The checkout URL opens with ACTION_VIEW and FLAG_ACTIVITY_NEW_TASK,
                // which lets startActivity work when the context is not an Activity.
                pass?.prices?.forEach { price ->
                    Button(onClick = {
                        viewModel.checkoutPass(price.kind) { url -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    }) { Text(t("equipa.comprar_passe", price.name, "%.2f".format(price.cents / 100.0))) }
                }
                if (ui.passPaymentsOff) Text(t("equipa.pagamentos_desligados"), color = racingAmber, fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun SessionRow(viewModel: RaceSessionViewModel, ui: RaceSessionUiState, session: RaceSession) {
    // Selection only changes the row colour; tapping a row selects it in the view model.
    val selected = ui.selected?.id == session.id
    Surface(
        Modifier.fillMaxWidth().clickable { viewModel.select(session.id) },
        shape = RoundedCornerShape(8.dp), color = if (selected) pitwallCard else pitwallBlack,
    ) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(teamName(session), color = pitwallWhite, fontWeight = FontWeight.Bold)
                Text(statusText(session.status), color = pitwallGray, fontSize = 11.sp)
            }
            // The active team is tracked apart from the selection, so a row can be selected
            // without being active, and the reverse.
            if (ui.activeTeamId == session.id) Text(t("equipa.equipa_activa"), color = racingGreen, fontSize = 11.sp)
            else TextButton(onClick = { viewModel.setActiveTeam(session.id) }) { Text(t("equipa.activar_esta_equipa"), fontSize = 11.sp) }
        }
    }
}

/**
 * Any status other than LIVE or DRAFT, including unknown strings, is shown as ended.
 */
@Composable
private fun statusText(status: String): String = when (status) {
    RaceSessionStatus.LIVE -> t("equipa.status_a_decorrer")
    RaceSessionStatus.DRAFT -> t("equipa.status_preparacao")
    else -> t("equipa.status_terminada")
}

/**
 * Non-owners get the details, members and alert config. Owners also get the invite and link
 * sections.
 */
private fun LazyListScope.selectedTeamItems(
    viewModel: RaceSessionViewModel,
    ui: RaceSessionUiState,
    session: RaceSession,
    showSubscriptionDialog: MutableState<Boolean>,
    onOpenIntercom: () -> Unit,
    onPickPilot: () -> Unit,
    onPickEvent: () -> Unit,
) {
    val owner = session.ownerUserId == ui.currentUserId
    item { TeamDetails(viewModel, ui, session, owner, showSubscriptionDialog, onOpenIntercom, onPickPilot, onPickEvent) }
    if (owner) item { InviteSection(viewModel, ui, session) }
    item { MembersSection(viewModel, ui, owner) }
    if (owner) item { LinksSection(viewModel, ui, session) }
    item { AlertConfigSection(viewModel, ui) }
}

@Composable
private fun TeamDetails(
    viewModel: RaceSessionViewModel, ui: RaceSessionUiState, session: RaceSession, owner: Boolean,
    showSubscriptionDialog: MutableState<Boolean>, onOpenIntercom: () -> Unit, onPickPilot: () -> Unit, onPickEvent: () -> Unit,
) {
    // Keyed on the session id, so switching teams resets the field to that team's className, while
    // typed text survives recomposition of the same team.
    val rename = remember(session.id) { mutableStateOf(session.className) }
    val confirmDelete = remember { mutableStateOf(false) }
    Section(teamName(session)) {
        // Shows "pilot · transponder", with "—" when the transponder is null; when no pilot is
        // set, a placeholder text is shown instead.
        Text(session.pilotName?.let { "$it · ${t("equipa.transponder_n", session.transponder ?: "—")}" } ?: t("equipa.piloto_por_definir"), color = pitwallWhite)
        Text(session.eventId, color = pitwallGray, fontSize = 11.sp)
        // Members who are not the owner may always enter the intercom; an owner needs team access
        // or is sent to the subscription dialog.
        Button(onClick = {
            if (ui.hasTeamAccess || !owner) viewModel.entrarNoIntercom(session.id, onOpenIntercom) else showSubscriptionDialog.value = true
        }) { Text(t("equipa.entrar_intercom_desta_equipa")) }
        // Non-owners see nothing below this point.
        if (!owner) return@Section
        OutlinedTextField(rename.value, { rename.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(t("equipa.nome_da_equipa")) })
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(onClick = { viewModel.renameSession(session.id, rename.value) }) { Text(t("equipa.renomear_equipa"), fontSize = 11.sp) }
            OutlinedButton(onClick = onPickPilot) { Text(t("equipa.trocar"), fontSize = 11.sp) }
            OutlinedButton(onClick = onPickEvent) { Text(t("equipa.mudar_corrida"), fontSize = 11.sp) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // isActive decides whether the button ends or starts the session.
            if (session.isActive) Button(onClick = { viewModel.end(session.id) }) { Text(t("equipa.terminar")) }
            else Button(onClick = { viewModel.start(session.id) }) { Text(t("equipa.iniciar")) }
            OutlinedButton(onClick = { confirmDelete.value = true }) { Text(t("equipa.botao_apagar_sessao")) }
        }
    }
    // The delete request is sent only from the confirm button, and the dialog is closed before the
    // call.
    if (confirmDelete.value) AlertDialog(
        onDismissRequest = { confirmDelete.value = false },
        title = { Text(t("equipa.apagar_equipa_titulo")) },
        text = { Text(t("equipa.apagar_equipa_aviso", teamName(session))) },
        confirmButton = { TextButton(onClick = { confirmDelete.value = false; viewModel.delete(session.id) }) { Text(t("equipa.apagar_equipa_confirmar")) } },
        dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text(t("profile.cancelar")) } },
    )
}

@Composable
private fun InviteSection(viewModel: RaceSessionViewModel, ui: RaceSessionUiState, session: RaceSession) {
    // role follows the chips, and invitedRole is copied from it only when an invite is requested.
    // This lets the notification and the QR card show the role the code was made for, even if the
    // chips change afterwards.
    val role = remember { mutableStateOf(RaceSessionRole.COACH) }
    val invitedRole = remember { mutableStateOf(RaceSessionRole.COACH) }
    val context = LocalContext.current
    // The invite's notification carries its code, so tapping it later opens the redeem field.
    LaunchedEffect(ui.invite?.code) {
        // The effect runs for each new invite code. After clearInvite the invite is null and
        // nothing is sent.
        val invite = ui.invite ?: return@LaunchedEffect
        TeamNotificationHelper.notifyInviteCreated(context, teamName(session), invitedRole.value, invite.code, viewModel.textosDeFora)
    }
    Section(t("equipa.seccao_convites")) {
        RoleChips(role.value) { role.value = it }
        Button(onClick = { invitedRole.value = role.value; viewModel.createInvite(role.value) }) { Text(t("equipa.gerar_digo_para", t(role.value.chave))) }
        ui.invite?.let { invite ->
            QrInviteCard(invite, teamName(session), invitedRole.value, onClose = { viewModel.clearInvite() })
        }
    }
}

@Composable
private fun MembersSection(viewModel: RaceSessionViewModel, ui: RaceSessionUiState, owner: Boolean) {
    val email = remember { mutableStateOf("") }
    val role = remember { mutableStateOf(RaceSessionRole.MECHANIC) }
    val canEdit = remember { mutableStateOf(false) }
    val detail = remember { mutableStateOf<RaceSessionMember?>(null) }
    Section(t("equipa.seccao_membros")) {
        if (ui.members.isEmpty()) Text(t("equipa.sem_membros"), color = pitwallGray)
        ui.members.forEach { member ->
            Row(Modifier.fillMaxWidth().clickable(enabled = owner) { detail.value = member }) {
                // The member label falls back from name to email to userId.
                Text(member.name ?: member.email ?: member.userId, color = pitwallWhite, modifier = Modifier.weight(1f))
                // A member without a role shows an empty role label.
                Text(member.role?.let { "${it.icon} ${t(it.chave)}" }.orEmpty(), color = pitwallGray, fontSize = 12.sp)
            }
        }
        if (!owner) return@Section
        Text(t("equipa.adicionar_membro_directamente_por_email"), color = racingGreen, fontSize = 11.sp)
        OutlinedTextField(email.value, { email.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(t("equipa.dialogo_email_placeholder")) })
        RoleChips(role.value) { role.value = it }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(canEdit.value, { canEdit.value = it })
            Text(t("equipa.dialogo_pode_editar_config"), color = pitwallGray, fontSize = 12.sp)
        }
        // The add button is enabled only for a non-blank email.
        Button(onClick = { viewModel.addMember(email.value, role.value, canEdit.value) }, enabled = email.value.isNotBlank()) {
            Text(t("equipa.botao_convidar_membro"))
        }
    }
    detail.value?.let { member ->
        AlertDialog(
            onDismissRequest = { detail.value = null },
            title = { Text(t("equipa.detalhe_membro")) },
            text = {
                Column {
                    Text(member.name ?: member.email ?: member.userId, color = pitwallWhite)
                    Text(t("equipa.detalhe_mudar_papel"), color = pitwallGray, fontSize = 12.sp)
                    // Tapping a role chip updates the member at once, keeping their canEditConfig,
                    // and closes the dialog.
                    RoleChips(member.role) { viewModel.updateMember(member.userId, it, member.canEditConfig); detail.value = null }
                }
            },
            confirmButton = { TextButton(onClick = { viewModel.removeMember(member.userId); detail.value = null }) { Text(t("equipa.detalhe_remover_equipa")) } },
            dismissButton = { TextButton(onClick = { detail.value = null }) { Text(t("profile.cancelar")) } },
        )
    }
}

@Composable
private fun LinksSection(viewModel: RaceSessionViewModel, ui: RaceSessionUiState, session: RaceSession) {
    Section(t("equipa.equipas_ligadas")) {
        if (ui.links.isEmpty()) Text(t("equipa.sem_equipas_ligadas"), color = pitwallGray)
        ui.links.forEach { link ->
            val other = if (link.fromSessionId == session.id) link.toName ?: link.toSessionId else link.fromName ?: link.fromSessionId
            // Any status other than accepted or declined is shown as pending.
            val status = when (link.status) {
                "accepted" -> t("equipa.ligacao_estado_ligada")
                "declined" -> t("equipa.ligacao_estado_recusada")
                else -> t("equipa.ligacao_estado_pendente")
            }
            // The value is looked up among the user's own sessions by id. On a match, that team's
            // name is shown; otherwise the value is shown as it is.
            Text("${ui.sessions.firstOrNull { it.id == other }?.let(::teamName) ?: other} · $status", color = pitwallWhite, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only the receiving team may accept or decline a pending link. Disconnect is
                // offered for every link.
                if (link.status == "pending" && link.toSessionId == session.id) {
                    TextButton(onClick = { viewModel.acceptSessionLink(link.id) }) { Text(t("equipa.aceitar")) }
                    TextButton(onClick = { viewModel.declineSessionLink(link.id) }) { Text(t("equipa.recusar")) }
                }
                TextButton(onClick = { viewModel.disconnectSessionLink(link.id) }) { Text(t("equipa.desligar")) }
            }
        }
        // Candidates are the other own sessions that appear on neither side of any link in
        // ui.links.
        val others = ui.sessions.filter { it.id != session.id && ui.links.none { l -> l.fromSessionId == it.id || l.toSessionId == it.id } }
        Text(t(if (others.isEmpty()) "equipa.sem_outras_equipas_para_ligar" else "equipa.escolher_equipa_para_ligar"), color = pitwallGray, fontSize = 12.sp)
        others.forEach { other ->
            OutlinedButton(onClick = { viewModel.requestSessionLink(other.id) }) { Text("${t("equipa.pedir_ligacao")}: ${teamName(other)}", fontSize = 11.sp) }
        }
    }
}

@Composable
private fun AlertConfigSection(viewModel: RaceSessionViewModel, ui: RaceSessionUiState) {
    val config = ui.teamAlertConfig
    val editable = ui.canEditAlertConfig
    Section(t("equipa.gest_alertas_equipa")) {
        Text(t(if (editable) "equipa.alertas_editaveis_curto" else "equipa.alertas_leitura_curto"), color = pitwallGray, fontSize = 12.sp)
        // The "last updated by" content is built and invoked only once a name is recorded.
        if (config.lastUpdatedByName != null) TeamAlertConfigContent(config)()
        // Each triple holds a key, the current value and a copier. A toggle sends the whole config
        // with one field changed: switching lap time off sends config.copy(announceLapTime =
        // false), with the other fields as in this composition. The switches are disabled when
        // editing is not allowed.
        listOf<Triple<String, Boolean, (Boolean) -> TeamAlertConfig>>(
            Triple("equipa.anunciar_tempo_volta", config.announceLapTime) { config.copy(announceLapTime = it) },
            Triple("equipa.dita_numero_piloto_gap_frente", config.announceFrontCar) { config.copy(announceFrontCar = it) },
            Triple("equipa.dita_numero_piloto_gap_quando", config.announceBackCar) { config.copy(announceBackCar = it) },
            Triple("equipa.anunciar_ultrapassagens", config.announceOvertakes) { config.copy(announceOvertakes = it) },
            Triple("equipa.avisa_carro_tras_estiver_colado", config.threatAlerts) { config.copy(threatAlerts = it) },
            Triple("equipa.calcula_decimos_necessarios_por_volta", config.targetGainAlerts) { config.copy(targetGainAlerts = it) },
            Triple("equipa.diz_ritmo_estavel_cada_voltas", config.stablePaceAlerts) { config.copy(stablePaceAlerts = it) },
        ).forEach { (key, on, changed) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(t(key), color = pitwallWhite, fontSize = 13.sp, modifier = Modifier.weight(1f))
                Switch(on, { viewModel.updateTeamAlertConfig(changed(it)) }, enabled = editable)
            }
        }
    }
}

@Composable
private fun RoleChips(selected: RaceSessionRole?, onRole: (RaceSessionRole) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // One chip per enum entry, labelled by icon only; a null selection highlights none.
        RaceSessionRole.entries.forEach { role ->
            FilterChip(selected = role == selected, onClick = { onRole(role) }, label = { Text(role.icon, fontSize = 12.sp) })
        }
    }
}

@Composable
private fun Heading(text: String) = Text(text, color = racingGreen, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    // The card layout shared by every section: a heading, then the content with 8 dp spacing.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = pitwallCard) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Heading(title)
            content()
        }
    }
}
