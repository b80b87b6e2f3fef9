package com.elbevo.coach.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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

@Composable
fun AdminDashboardScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    // Recomposes the screen on every emission of viewModel.state.
    val uiState by viewModel.state.collectAsState()
    // Each nullable holds the item for one dialog, and null means that dialog is closed. They are
    // independent, so more than one dialog can be shown at once, composed in the order below.
    var pendingRole by remember { mutableStateOf<String?>(null) }
    var selectedUser by remember { mutableStateOf<UserActivitySummary?>(null) }
    var userActivity by remember { mutableStateOf<UserActivitySummary?>(null) }
    var showAddDialog by remember { mutableStateOf(false) }
    var selectedTeam by remember { mutableStateOf<TeamSessionSummary?>(null) }
    var teamDetail by remember { mutableStateOf<TeamSessionSummary?>(null) }
    // The dialogs are composed after the Scaffold, so they appear above the dashboard content.
    Scaffold(
        topBar = { AdminTopBar(onBack, viewModel) },
        containerColor = PitwallBlack
    ) { padding ->
        AdminContent(
            padding = padding,
            uiState = uiState,
            viewModel = viewModel,
            onEditUser = { selectedUser = it },
            onUserActivity = { userActivity = it },
            onAdd = { showAddDialog = true },
            onAddRole = { pendingRole = it },
            onEditTeam = { selectedTeam = it },
            onTeamDetail = { teamDetail = it },
        )
    }
    if (showAddDialog) {
        // These states live only while showAddDialog is true, so closing and reopening the dialog
        // always starts with empty fields.
        val dateN = remember { mutableStateOf("") }
        val dateDate = remember { mutableStateOf("") }
        val dateS = remember { mutableStateOf("") }
        val dateE = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showAddDialog = false },
            title = { AddDialogTitle() },
            text = { AddDialogFields(dateN, dateDate, dateS, dateE) },
            confirmButton = {
                AddDialogConfirmButton(
                    viewModel,
                    dateN,
                    dateDate,
                    dateS,
                    dateE,
                    onDone = { showAddDialog = false }
                )
            },
            dismissButton = { DialogDismissButton(onDismiss = { showAddDialog = false }) },
            containerColor = PitwallCard,
        )
    }

    // ── Dialog editar equipa ────────────────────────────────────────────
    selectedTeam?.let { ts ->
        val tdTeam = remember { mutableStateOf(ts.teamName) }
        // These remember calls have no key, so they take their values from ts only when the dialog
        // first appears. If selectedTeam switches to another team without first becoming null, the
        // fields keep the earlier team's values.
        val tdDriver = remember { mutableStateOf(ts.pilotName) }
        // Drops the fixed event-name prefix so only the remainder is edited.
        val tdEvent = remember { mutableStateOf(ts.eventName.replace("ElbeVo #", "")) }
        // Holds the raw status string, with no lowercasing here, unlike StatusBadge.
        val tdLive = remember { mutableStateOf(ts.status) }
        AlertDialog(
            onDismissRequest = { selectedTeam = null },
            title = { EditTeamTitle() },
            text = { EditTeamFields(tdTeam, tdDriver, tdEvent, tdLive) },
            confirmButton = {
                EditTeamConfirmButton(
                    viewModel,
                    ts,
                    tdTeam,
                    tdDriver,
                    tdEvent,
                    tdLive,
                    onDone = { selectedTeam = null }
                )
            },
            dismissButton = { DialogDismissButton(onDismiss = { selectedTeam = null }) },
            containerColor = PitwallCard,
        )
    }

    pendingRole?.let { role ->
        val roleNameState = remember { mutableStateOf("") }
        // New roles start as "mechanic" until the user picks another type.
        val roleTypeState = remember { mutableStateOf("mechanic") }
        AlertDialog(
            onDismissRequest = { pendingRole = null },
            title = { RoleTitle() },
            text = { RoleFields(roleNameState, roleTypeState) },
            confirmButton = {
                RoleConfirmButton(
                    viewModel,
                    role,
                    roleNameState,
                    roleTypeState,
                    onDone = { pendingRole = null }
                )
            },
            dismissButton = { DialogDismissButton(onDismiss = { pendingRole = null }) },
            containerColor = PitwallCard,
        )
    }

    // ── Dialog actividade do utilizador ─────────────────────────────────
    userActivity?.let { ua ->
        AlertDialog(
            onDismissRequest = { userActivity = null },
            title = { UserActivityTitle() },
            text = { UserActivityDetails(ua) },
            confirmButton = { UserActivityConfirmButton(viewModel, ua, onDone = { userActivity = null }) },
            dismissButton = { DialogDismissButton(onDismiss = { userActivity = null }) },
            containerColor = PitwallCard,
        )
    }

    // ── Dialog detalhe de equipa ────────────────────────────────────────
    teamDetail?.let { ts ->
        AlertDialog(
            onDismissRequest = { teamDetail = null },
            title = { TeamDetailTitle() },
            text = { TeamDetailContent(ts) },
            confirmButton = { TeamDetailConfirmButton(viewModel, ts, onDone = { teamDetail = null }) },
            dismissButton = { DialogDismissButton(onDismiss = { teamDetail = null }) },
            containerColor = PitwallCard,
        )
    }

    // ── Dialog editar utilizador ────────────────────────────────────────
    selectedUser?.let { user ->
        val nameState = remember { mutableStateOf("") }
        // Starts empty rather than from the user's current name.
        AlertDialog(
            onDismissRequest = { selectedUser = null },
            title = { EditUserTitle() },
            text = { EditUserFields(user, nameState) },
            confirmButton = {
                EditUserConfirmButton(
                    viewModel,
                    user,
                    nameState,
                    onDone = { selectedUser = null }
                )
            },
            dismissButton = { DialogDismissButton(onDismiss = { selectedUser = null }) },
            containerColor = PitwallCard,
        )
    }
}

// ─── KPI Grid ────────────────────────────────────────────────────────────────

@Composable
private fun KpiGrid(kpis: AdminKpis) {
    // Two rows of two cards, with 8.dp between rows and between the cards in a row.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each card takes weight 1f, so the two share the row width equally.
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

@Composable
private fun KpiCard(
    title: String,
    value: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    color: Color = PitwallWhite,
) {
    // Both sizing and the equal split come from the modifier the caller passes.
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = PitwallCard)
    ) { KpiCardContent(title, value, subtitle, color) }
}

// ─── Cards ───────────────────────────────────────────────────────────────────

@Composable
private fun UserCard(
    user: UserActivitySummary,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onPlan: () -> Unit,
    onStatus: () -> Unit,
    onOpenSession: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = PitwallCard)
    ) {
        UserCardContent(user, onEdit, onDelete, onPlan, onStatus, onOpenSession)
    }
}

@Composable
private fun TeamCard(
    team: TeamSessionSummary,
    onClick: () -> Unit,
    onRecommendation: () -> Unit,
    onSit: (String) -> Unit,
    onNoIssue: (String, String) -> Unit,
    onDetails: () -> Unit,
) {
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
    // Only "admin" and "active" are matched exactly. Any other plan, including an empty string or
    // a different case, shows the free badge.
    val (label, bg, fg) = when (plan) {
        "admin" -> Triple(t("admin.badge_admin"), RacingAmber, PitwallBlack)
        "active" -> Triple(t("admin.badge_activa"), RacingGreen, PitwallBlack)
        else -> Triple(t("admin.badge_gratuito"), PitwallCardElevated, PitwallGray)
    }
    // The label is drawn in fg on top of bg, which both come from the matched plan.
    Surface(shape = RoundedCornerShape(6.dp), color = bg) {
        Text(label, Modifier, fg)
    }
}

@Composable
private fun StatusBadge(status: String) {
    // Lowercased so "LIVE" and "live" both match. Any other status, including an empty one, shows
    // the draft badge.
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
private fun AppValidityCard(
    value: String,
    enabled: Boolean,
    onValueChange: (String) -> Unit
) {
    // Keyed on value, so whenever the caller passes a new value the local text is reset to it and
    // any unsaved typing is dropped. Edits stay local until the button pushes them up.
    var text by remember(value) { mutableStateOf(value) }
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
        // A blank value is read as "no limit"; any other text is shown as given.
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
            Button(
                onClick = { onValueChange(text) },
                enabled = !enabled,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = RacingGreen,
                    contentColor = PitwallBlack
                )
            ) {
                Text(t("admin.guardar"))
            }
        }

        // A picked date only fills the text field; it reaches onValueChange only when the button
        // is pressed.
        if (showPicker) {
            // Created inside the if block, so each opening of the picker starts with fresh state
            // and no preselected date.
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
