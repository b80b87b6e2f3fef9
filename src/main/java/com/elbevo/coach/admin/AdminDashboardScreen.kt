/*
 * Draws the admin dashboard in Compose: a top bar with three counted tabs, a content area, and six
 * dialogs for creating, editing and deleting teams, adding members, and banning or deleting users.
 * The screen owns one state holder per dialog. A holder that is true or non-null shows its dialog,
 * and every confirm or dismiss path shown here sets it back to false or null. Both the screen and
 * the top bar collect the view model's state flow, and user actions go to view model calls such as
 * deleteTeam, banUser and setSelectedTab. Below the screen sit the cards, badges, KPI grid and the
 * app-validity card with its date picker, all styled with the Pitwall and Racing theme colours.
 */
package com.elbevo.coach.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneOffset

import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.PitwallBlack
import com.elbevo.coach.presentation.theme.PitwallCard
import com.elbevo.coach.presentation.theme.PitwallCardElevated
import com.elbevo.coach.presentation.theme.PitwallDimGray
import com.elbevo.coach.presentation.theme.PitwallDivider
import com.elbevo.coach.presentation.theme.PitwallGray
import com.elbevo.coach.presentation.theme.PitwallSurface
import com.elbevo.coach.presentation.theme.PitwallWhite
import com.elbevo.coach.presentation.theme.RacingAmber
import com.elbevo.coach.presentation.theme.RacingGreen
import com.elbevo.coach.presentation.theme.RacingRed

/**
 * Collects the view model's state and keeps the dialog holders in remember, so they survive
 * recomposition but start over when the screen leaves composition.
 */
@Composable
fun AdminDashboardScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    // uiState stays a State object rather than being unwrapped with by, and it is handed on to the
    // content in that form.
    val uiState = viewModel.state.collectAsState()
    // Each holder joins visibility with the thing the dialog acts on: a session id, a user summary
    // or a team summary, where null means closed. Only the create-team dialog uses a plain
    // Boolean, since it has no subject.
    val showAddMemberDialogForSession = remember { mutableStateOf<String?>(null) }
    val showBanDialogForUser = remember { mutableStateOf<UserActivitySummary?>(null) }
    val showDeleteUserDialogForUser = remember { mutableStateOf<UserActivitySummary?>(null) }
    val showCreateTeamDialog = remember { mutableStateOf(false) }
    val showEditTeamDialogForSession = remember { mutableStateOf<TeamSessionSummary?>(null) }
    val showDeleteTeamDialogForSession = remember { mutableStateOf<TeamSessionSummary?>(null) }
    // The content comes from calling AdminDashboardScreenContent with the state and every dialog
    // holder, then calling the result with the Scaffold's inner padding. The dialogs below read
    // the same holders.
    Scaffold(
        topBar = { AdminTopBar(onBack, viewModel) },
        containerColor = PitwallBlack
    ) { padding ->
        AdminDashboardScreenContent(
            uiState,
            viewModel,
            showBanDialogForUser,
            showDeleteUserDialogForUser,
            showCreateTeamDialog,
            showAddMemberDialogForSession,
            showEditTeamDialogForSession,
            showDeleteTeamDialogForSession,
        )(padding)
    }
    // Each dialog below is composed only while its holder is set, so any remember inside its block
    // is dropped when it closes.
    if (showCreateTeamDialog.value) {
        // These states live only while the dialog is shown, so closing and reopening the dialog
        // always starts with empty fields.
        val teamNameInput = remember { mutableStateOf("") }
        val pilotNameInput = remember { mutableStateOf("") }
        val ownerEmailInput = remember { mutableStateOf("") }
        val eventIdInput = remember { mutableStateOf("") }
        // The form and the confirm button share these four inputs, so CreateTeamButton reads
        // whatever the form last wrote. Cancelling only clears the Boolean.
        AlertDialog(
            onDismissRequest = { showCreateTeamDialog.value = false },
            title = { Text(t("admin.criar_equipa_para_utilizador")) },
            text = { AdminDashboardScreen6(teamNameInput, pilotNameInput, ownerEmailInput, eventIdInput)() },
            confirmButton = {
                CreateTeamButton(
                    viewModel,
                    teamNameInput,
                    pilotNameInput,
                    eventIdInput,
                    ownerEmailInput,
                    showCreateTeamDialog
                )
            },
            dismissButton = { AdminDashboardScreen5(showCreateTeamDialog)() },
            containerColor = PitwallCard,
        )
    }

    // ── Dialog editar equipa ────────────────────────────────────────────
    showEditTeamDialogForSession.value?.let { ts ->
        val editTeamName = remember { mutableStateOf(ts.teamName) }
        // These remember calls have no key, so they take their values from ts only when the dialog
        // first appears. If the session switches to another team without first becoming null, the
        // fields keep the earlier team's values.
        val editPilotName = remember { mutableStateOf(ts.pilotName) }
        // Removes every occurrence of the fixed event prefix, so only the rest of the name is
        // edited. A name without the prefix is shown unchanged.
        val editEventName = remember { mutableStateOf(ts.eventName.replace("ElbeVo #", "")) }
        // Status is copied as stored. The confirm button receives the original ts next to the
        // edited states, so it has both the old and the new values.
        val editStatus = remember { mutableStateOf(ts.status) }
        AlertDialog(
            onDismissRequest = { showEditTeamDialogForSession.value = null },
            title = { Text(t("admin.editar_dados_equipa")) },
            text = { AdminDashboardEditForm(editTeamName, editPilotName, editEventName, editStatus)() },
            confirmButton = {
                AdminDashboardScreen7_2(
                    viewModel,
                    ts,
                    editTeamName,
                    editPilotName,
                    editEventName,
                    editStatus,
                    showEditTeamDialogForSession
                )()
            },
            dismissButton = { AdminDashboardScreen7_3(showEditTeamDialogForSession)() },
            containerColor = PitwallCard,
        )
    }

    // ── Dialog adicionar membro ─────────────────────────────────────────
    showAddMemberDialogForSession.value?.let { sessionId ->
        val emailInput = remember { mutableStateOf("") }
        // New members start as "mechanic" until the user picks another role.
        val selectedRole = remember { mutableStateOf("mechanic") }
        // The email starts empty on each opening, because the states above are remembered only
        // while sessionId is non-null. The confirm button receives sessionId, the email and the
        // chosen role.
        AlertDialog(
            onDismissRequest = { showAddMemberDialogForSession.value = null },
            title = { Text(t("admin.adicionar_membro_equipa")) },
            text = { AdminDashboardScreenRoleColumnContent(emailInput, selectedRole)() },
            confirmButton = {
                AdminDashboardAddMemberButton(
                    viewModel,
                    sessionId,
                    emailInput,
                    selectedRole,
                    showAddMemberDialogForSession
                )()
            },
            dismissButton = { AdminDashboardDismissButton(showAddMemberDialogForSession)() },
            containerColor = PitwallCard,
        )
    }

    // ── Dialog apagar utilizador ────────────────────────────────────────
    showDeleteUserDialogForUser.value?.let { ua ->
        AlertDialog(
            onDismissRequest = { showDeleteUserDialogForUser.value = null },
            title = { Text(t("admin.eliminar_conta_utilizador")) },
            text = {
                ConfirmText(
                    t("admin.tens_certeza_que_pretendes_apagar"),
                    "${ua.name} (${ua.email})",
                    t("admin.esta_accao_remove_utilizador_subscricoes")
                )
            },
            confirmButton = { AdminDashboardScreenDeleteButton(viewModel, ua, showDeleteUserDialogForUser)() },
            dismissButton = { AdminDashboardScreenCancelButton(showDeleteUserDialogForUser)() },
            containerColor = PitwallCard,
        )
    }

    // ── Dialog eliminar equipa ──────────────────────────────────────────
    showDeleteTeamDialogForSession.value?.let { ts ->
        AlertDialog(
            onDismissRequest = { showDeleteTeamDialogForSession.value = null },
            title = { Text(t("admin.eliminar_equipa")) },
            text = {
                ConfirmText(
                    t("admin.tens_certeza_que_pretendes_eliminar"),
                    ts.teamName.ifBlank { ts.sessionId },
                    t("admin.esta_accao_remove_sessao_alertas")
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.deleteTeam(ts.sessionId)
                        showDeleteTeamDialogForSession.value = null
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = RacingRed)
                ) { Text(t("comum.eliminar")) }
            },
            dismissButton = { DialogDismissButton(onDismiss = { showDeleteTeamDialogForSession.value = null }) },
            containerColor = PitwallCard,
        )
    }

    // ── Dialog banir utilizador ─────────────────────────────────────────
    showBanDialogForUser.value?.let { user ->
        // The reason starts empty; an empty reason is sent as it is.
        val reasonState = remember { mutableStateOf("") }
        // Confirming trims the reason before calling banUser, so a reason of only spaces arrives
        // as an empty string. The dialog then closes whatever the call does.
        AlertDialog(
            onDismissRequest = { showBanDialogForUser.value = null },
            title = { Text(t("admin.banir_utilizador")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The user's email goes to t as an argument of the translated question.
                    Text(t("admin.tens_certeza_que_pretendes_suspender", user.email), color = PitwallGray, fontSize = 12.sp)
                    OutlinedTextField(
                        value = reasonState.value,
                        onValueChange = { reasonState.value = it },
                        placeholder = { Text(t("admin.motivo_suspensao_opcional")) },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.banUser(user.userId, reasonState.value.trim())
                        showBanDialogForUser.value = null
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = RacingRed)
                ) { Text(t("admin.confirmar_ban")) }
            },
            dismissButton = { DialogDismissButton(onDismiss = { showBanDialogForUser.value = null }) },
            containerColor = PitwallCard,
        )
    }
}

// ─── Top bar and dialog pieces ───────────────────────────────────────────────

/** Title, back, and the three tabs (0 users, 1 teams, 2 suggestions) that the content reads. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AdminTopBar(onBack: () -> Unit, viewModel: AdminViewModel) {
    // The top bar collects the state itself, so the tab counts refresh without being passed in
    // from the screen.
    val state by viewModel.state.collectAsState()
    Column {
        TopAppBar(
            title = { Text(t("admin.titulo"), fontSize = 16.sp, fontWeight = FontWeight.Bold) },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = t("comum.voltar"))
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = PitwallBlack,
                titleContentColor = PitwallWhite,
                navigationIconContentColor = PitwallWhite
            )
        )
        // The stored tab is not range-checked by the view model, so it is clamped here.
        TabRow(
            selectedTabIndex = state.selectedTab.coerceIn(0, 2),
            containerColor = PitwallBlack,
            contentColor = RacingGreen
        ) {
            // Labels carry live counts from the dashboard lists and the suggestions, in the same
            // 0, 1, 2 order the clamp assumes. Each Tab is marked selected by comparing against
            // the raw stored index, and a tap stores its own index through setSelectedTab.
            listOf(
                t("admin.utilizadores", state.dashboard.users.size),
                t("admin.equipas_sessoes", state.dashboard.teams.size),
                t("admin.sugestoes", state.suggestions.size)
            ).forEachIndexed { index, label ->
                Tab(
                    selected = state.selectedTab == index,
                    onClick = { viewModel.setSelectedTab(index) },
                    text = { Text(label, fontSize = 11.sp) }
                )
            }
        }
    }
}

/**
 * The shared Cancel button for every dialog in this file, the date picker included. It does
 * nothing but run onDismiss.
 */
@Composable
internal fun DialogDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text(t("comum.cancelar"), color = PitwallGray) }
}

/** Body of a confirmation dialog: the question, what it is about, and what the action removes. */
@Composable
private fun ConfirmText(question: String, subject: String, warning: String) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(question, color = PitwallWhite, fontSize = 13.sp)
        Text(subject, color = RacingAmber, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(warning, color = PitwallGray, fontSize = 11.sp)
    }
}

// ─── KPI Grid ────────────────────────────────────────────────────────────────

@Composable
internal fun KpiGrid(kpis: AdminKpis) {
    // Lays out four KPI cards as two rows of two. Modifier.weight(1f) on each card splits a row's
    // width evenly, and Alignment.Top lines up cards of different heights along their tops.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The subtitles are built in place from the KPI fields with fixed Portuguese text that
            // does not pass through t, so they are not translated.
            KpiCard(
                t("admin.utilizadores_2"),
                kpis.totalUsers.toString(),
                "${kpis.activeSubscriptions} activos · ${kpis.freeUsers} free",
                Modifier.weight(1f),
                RacingGreen
            )
            KpiCard(
                t("admin.equipas"),
                kpis.totalTeams.toString(),
                "${kpis.activeSessions} sessões live",
                Modifier.weight(1f),
                RacingAmber
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The hours get one decimal in the default locale, so 12.34 shows as "12.3 h", or with
            // a comma in locales that use one.
            KpiCard(
                t("admin.horas_intercom"),
                "%.1f h".format(kpis.totalIntercomHours),
                "Tempo total de voz",
                Modifier.weight(1f),
                PitwallWhite
            )
            KpiCard(
                t("admin.ditos_consumidos"),
                kpis.totalCreditsConsumed.toString(),
                "${kpis.adminUsers} contas admin",
                Modifier.weight(1f),
                RacingGreen
            )
        }
    }
}

/**
 * Wraps KpiCardContent in a rounded card. The caller's modifier goes on the Card, which is how the
 * grid's weight reaches it.
 */
@Composable
private fun KpiCard(
    title: String,
    value: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    color: Color = PitwallWhite,
) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = PitwallCard)
    ) { KpiCardContent(title, value, subtitle, color) }
}

// ─── Cards ───────────────────────────────────────────────────────────────────

@Composable
internal fun UserCard(
    user: UserActivitySummary,
    onBlock: () -> Unit,
    onUnblock: () -> Unit,
    onDelete: () -> Unit,
    onAddCredits: () -> Unit,
    onGrantSubscription: () -> Unit,
) {
    // This is only the card shell. Layout and the actions live in UserCardContent, which gets the
    // callbacks unchanged.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = PitwallCard)
    ) {
        UserCardContent(user, onBlock, onUnblock, onDelete, onAddCredits, onGrantSubscription)
    }
}

@Composable
internal fun TeamCard(
    team: TeamSessionSummary,
    onClick: () -> Unit,
    onRecommendation: () -> Unit,
    onSit: (String) -> Unit,
    onNoIssue: (String, String) -> Unit,
    onDetails: () -> Unit,
) {
    // The five callbacks go to TeamCardContent by position. onClick becomes the add-member action,
    // onRecommendation the edit action, onSit the remove-member action with a user id, onNoIssue
    // the role change with a user id and a role, and onDetails the delete action.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = PitwallCard)
    ) {
        TeamCardContent(team, onClick, onRecommendation, onSit, onNoIssue, onDetails)
    }
}

// ─── Badges ──────────────────────────────────────────────────────────────────

@Composable
private fun PlanBadge(plan: String) {
    // The match is exact and case-sensitive. Any plan other than "admin" or "active", an empty one
    // included, shows the free badge.
    val (label, bg, fg) = when (plan) {
        "admin" -> Triple(t("admin.badge_admin"), RacingAmber, PitwallBlack)
        "active" -> Triple(t("admin.badge_activa"), RacingGreen, PitwallBlack)
        else -> Triple(t("admin.badge_gratuito"), PitwallCardElevated, PitwallGray)
    }
    Surface(shape = RoundedCornerShape(6.dp), color = bg) {
        Text(label, Modifier, fg)
    }
}

@Composable
private fun StatusBadge(status: String) {
    // Status is lowercased first, so "LIVE" and "Live" both show the live badge. Any other value,
    // empty included, shows as a draft.
    val (label, bg, fg) = when (status.lowercase()) {
        "live" -> Triple(t("eventos.status_ao_vivo"), RacingRed, PitwallWhite)
        "ended" -> Triple(t("admin.badge_terminada"), PitwallCardElevated, PitwallGray)
        else -> Triple(t("admin.badge_rascunho"), PitwallCardElevated, PitwallDimGray)
    }
    Surface(shape = RoundedCornerShape(6.dp), color = bg) {
        Text(label, Modifier, fg)
    }
}

// ─── App validity ─────────────────────────────────────────────────────────────

/** Limite global de validade da app, partilhado por todos os aparelhos. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AppValidityCard(
    value: String,
    message: String,
    enabled: Boolean,
    onValueChange: (String, String) -> Unit
) {
    // Keyed on value, so when the saved date changes the field resets to it and drops unsaved
    // typing. Until then, edits stay local and reach the caller only on Save. The message field
    // below works the same way, keyed on message.
    var text by remember(value) { mutableStateOf(value) }
    var messageText by remember(message) { mutableStateOf(message) }
    // Not keyed; it only controls whether the date dialog is open.
    var showPicker by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(PitwallCard)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(
            text = t("admin.validade_aplica"),
            color = RacingAmber,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.2.sp
        )
        // Describes the saved value, not the text being edited, so it changes only after the
        // caller stores a new value.
        Text(
            text = if (value.isBlank()) {
                "Sem limite definido — a app funciona sempre."
            } else {
                "A app deixa de funcionar depois de $value, em todos os aparelhos."
            },
            color = PitwallGray,
            fontSize = 11.sp,
            lineHeight = 15.sp
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The field accepts any text, and the text is passed on at Save without any check
            // against the AAAA-MM-DD form.
            OutlinedTextField(
                value = text,
                onValueChange = {
                    text = it
                },
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(color = PitwallWhite, fontSize = 13.sp),
                placeholder = { ValidityPlaceholder() },
                trailingIcon = { ValidityPickerIcon(onClick = { showPicker = true }) },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = RacingGreen,
                    unfocusedBorderColor = PitwallDivider,
                    focusedContainerColor = PitwallSurface,
                    unfocusedContainerColor = PitwallSurface
                )
            )
            // Save sends the date text and the message together in one call.
            Button(
                onClick = { onValueChange(text, messageText) },
                enabled = !enabled,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = RacingGreen,
                    contentColor = PitwallBlack
                )
            ) {
                Text(t("comum.guardar"))
            }
        }
        // The text the expiry wall shows, saved together with the date.
        OutlinedTextField(
            value = messageText,
            onValueChange = { messageText = it },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = PitwallWhite, fontSize = 13.sp),
            placeholder = { Text(t("admin.mensagem_validade"), color = PitwallDimGray, fontSize = 12.sp) },
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = RacingGreen,
                unfocusedBorderColor = PitwallDivider,
                focusedContainerColor = PitwallSurface,
                unfocusedContainerColor = PitwallSurface
            )
        )

        // The picker state is created inside this branch, so each opening starts with no selected
        // date rather than the last pick or the field's text.
        if (showPicker) {
            val state = rememberDatePickerState()
            DatePickerDialog(
                onDismissRequest = { showPicker = false },
                confirmButton = {
                    ValidityPickerConfirmButton(
                        state,
                        onPick = { text = it },
                        onClose = { showPicker = false }
                    )
                },
                dismissButton = { DialogDismissButton(onDismiss = { showPicker = false }) }
            ) {
                ValidityDatePicker(state)
            }
        }
    }
}

// ─── Card and validity pieces ────────────────────────────────────────────────

@Composable
private fun KpiCardContent(title: String, value: String, subtitle: String, color: Color) {
    // Only the value takes the card's accent colour. Title and subtitle use fixed greys.
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, color = PitwallGray, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        Text(value, color = color, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = PitwallDimGray, fontSize = 10.sp)
    }
}

@Composable
private fun CardAction(label: String, color: Color, onClick: () -> Unit) {
    // Horizontal padding is cut to 6 dp to keep rows of card actions compact.
    TextButton(onClick = onClick, contentPadding = PaddingValues(horizontal = 6.dp)) {
        Text(label, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun UserCardContent(
    user: UserActivitySummary,
    onBlock: () -> Unit,
    onUnblock: () -> Unit,
    onDelete: () -> Unit,
    onAddCredits: () -> Unit,
    onGrantSubscription: () -> Unit,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Column(Modifier.weight(1f)) {
                // A blank name falls back to the email, so the email then shows on both lines.
                Text(user.name.ifBlank { user.email }, color = PitwallWhite, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(user.email, color = PitwallGray, fontSize = 11.sp)
            }
            // The plan stays "free" while a subscription runs, so a subscribed user shows as active.
            PlanBadge(if (user.isSubscribed && user.plan != "admin") "active" else user.plan)
            if (user.isBanned) {
                Surface(shape = RoundedCornerShape(6.dp), color = RacingRed) {
                    Text(t("admin.banido"), Modifier.padding(horizontal = 6.dp, vertical = 2.dp), PitwallWhite, fontSize = 10.sp)
                }
            }
        }
        // The reason line appears only for a banned user with a non-blank reason, so an empty ban
        // reason adds no line.
        if (user.isBanned && user.banReason.isNotBlank()) {
            Text(t("admin.motivo", user.banReason), color = RacingRed, fontSize = 11.sp)
        }
        // Credits read as used over total, where total is used plus remaining: 3 used and 7
        // remaining show as 3/10. Hours get one decimal in the default locale.
        Text(
            t("admin.sessoes", user.totalSessions, "%.1f".format(user.totalHours)) +
                " · ${t("admin.ditos")} ${user.creditsUsed}/${user.creditsUsed + user.creditsRemaining}",
            color = PitwallGray,
            fontSize = 11.sp
        )
        if (user.lastLoginAt.isNotBlank()) {
            // take(16) keeps an ISO timestamp down to the minute, and the space replaces the T.
            // Seconds and any zone suffix are cut, and a shorter string is kept whole.
            Text("${t("admin.ltimo_acesso")} ${user.lastLoginAt.take(16).replace('T', ' ')}", color = PitwallDimGray, fontSize = 10.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            // Only one of ban or unban shows, chosen by isBanned. The other three actions always
            // show.
            if (user.isBanned) {
                CardAction(t("admin.desbloquear"), RacingGreen, onUnblock)
            } else {
                CardAction(t("admin.banir"), RacingRed, onBlock)
            }
            CardAction(t("admin.30d_sub"), RacingAmber, onGrantSubscription)
            CardAction(t("admin.cred"), RacingGreen, onAddCredits)
            CardAction(t("comum.apagar"), RacingRed, onDelete)
        }
    }
}

/** The roles a member can hold, in the order of the role chips. */
private val TEAM_ROLES = listOf(
    "pilot" to "equipa.papel_piloto",
    "coach" to "equipa.papel_coach",
    "mechanic" to "equipa.papel_mecanico",
    "spotter" to "equipa.papel_spotter",
    "audience" to "equipa.papel_espectador",
)

@Composable
private fun TeamCardContent(
    team: TeamSessionSummary,
    onAddMember: () -> Unit,
    onEditTeam: () -> Unit,
    onRemoveMember: (String) -> Unit,
    onChangeRole: (String, String) -> Unit,
    onDeleteTeam: () -> Unit,
) {
    // A blank team name falls back to the session id, as in the delete-team dialog.
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(team.teamName.ifBlank { team.sessionId }, Modifier.weight(1f), PitwallWhite, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            StatusBadge(team.status)
        }
        Text(t("admin.piloto", team.pilotName, team.eventName), color = PitwallGray, fontSize = 11.sp)
        // Start time and duration show only when startedAt is set. The time is cut to the minute
        // the same way as the user card's last login.
        if (team.startedAt.isNotBlank()) {
            Text(
                "${t("admin.inicio", team.startedAt.take(16).replace('T', ' '))} · ${"%.1f h".format(team.durationHours)}",
                color = PitwallDimGray,
                fontSize = 10.sp
            )
        }
        // The heading uses memberCount while the rows below come from membersList, so the two are
        // read from separate fields.
        Text(t("admin.membros_constituidos_size", team.memberCount), color = RacingAmber, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        // Each member gets a row with the name and a remove action, then a row of role chips.
        team.membersList.forEach { member ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(member.displayName.ifBlank { member.email }, Modifier.weight(1f), PitwallWhite, fontSize = 12.sp)
                CardAction(t("admin.remover"), RacingRed) { onRemoveMember(member.userId) }
            }
            // Tapping another role's chip changes the member's role on the backend.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // A chip is highlighted when the member's role equals its value exactly. A role
                // outside TEAM_ROLES highlights no chip, and then every chip can be tapped.
                TEAM_ROLES.forEach { (role, chave) ->
                    val isSel = member.role == role
                    // Tapping the highlighted chip does nothing, so no call is made when the role
                    // would stay the same.
                    Surface(
                        modifier = Modifier.clickable { if (!isSel) onChangeRole(member.userId, role) },
                        shape = RoundedCornerShape(6.dp),
                        color = if (isSel) RacingGreen else PitwallCardElevated
                    ) { AdminDashboardRoleLabel(isSel, t(chave))() }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            CardAction(t("comum.adicionar_maiusculas"), RacingGreen, onAddMember)
            CardAction(t("admin.editar"), RacingAmber, onEditTeam)
            CardAction(t("admin.eliminar_equipa"), RacingRed, onDeleteTeam)
        }
    }
}

@Composable
private fun ValidityPlaceholder() {
    // Only a hint for the expected date form. The field holds whatever the user types.
    Text("AAAA-MM-DD", color = PitwallDimGray, fontSize = 12.sp)
}

@Composable
private fun ValidityPickerIcon(onClick: () -> Unit) {
    // The icon only opens the picker. It does not read the field's current text, so the picker
    // does not start on that date.
    IconButton(onClick = onClick) {
        Icon(Icons.Filled.DateRange, contentDescription = t("admin.escolher_data"), tint = PitwallGray)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ValidityPickerConfirmButton(state: DatePickerState, onPick: (String) -> Unit, onClose: () -> Unit) {
    // With no date selected, the field's text stays as it was but the dialog still closes. A pick
    // only fills the field, and nothing is saved until Save is pressed.
    TextButton(
        onClick = {
            // The picker's millis are UTC midnights, so the day is read in UTC as AAAA-MM-DD.
            state.selectedDateMillis?.let { onPick(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString()) }
            onClose()
        }
    ) { Text(t("comum.ok"), color = RacingGreen) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ValidityDatePicker(state: DatePickerState) {
    // Shows the calendar bound to the same state that the confirm button reads the chosen day
    // from.
    DatePicker(state = state)
}
