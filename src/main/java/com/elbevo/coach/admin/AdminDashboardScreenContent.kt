/*
 * Builds the admin dashboard body as a lambda that takes the scaffold's padding and renders one
 * LazyColumn. The column shows optional error and feedback banners, then the KPI, app-validity and
 * search/filter items, then the list for the selected tab (0 users, 1 teams, 2 suggestions), then
 * a bottom spacer. Every value is read through `state.value` inside the lambda, so recomposition
 * follows the view model's state. Card actions and the teams header only write the passed
 * MutableState holders; they do not draw any dialog here.
 */
package com.elbevo.coach.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.elbevo.coach.presentation.theme.racingRed

@Composable
internal fun AdminDashboardScreenContent(
    state: State<AdminUiState>,
    viewModel: AdminViewModel,
    showBanDialogForUser: androidx.compose.runtime.MutableState<UserActivitySummary?>,
    showDeleteUserDialogForUser: androidx.compose.runtime.MutableState<UserActivitySummary?>,
    showCreateTeamDialog: androidx.compose.runtime.MutableState<Boolean>,
    showAddMemberDialogForSession: androidx.compose.runtime.MutableState<String?>,
    showEditTeamDialogForSession: androidx.compose.runtime.MutableState<TeamSessionSummary?>,
    showDeleteTeamDialogForSession: androidx.compose.runtime.MutableState<TeamSessionSummary?>
): @Composable (PaddingValues) -> Unit = { padding ->
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The error banner comes before the feedback banner, and both can show at once when both
        // messages are non-null.
        state.value.errorMessage?.let { msg ->
            item { errorItem(viewModel, msg) }
        }
        state.value.feedbackMessage?.let { msg ->
            item { with(AdminFeedbackItem(viewModel, msg)) { Content() } }
        }
        // These three items render on every tab, above whichever list is selected.
        item { with(KpiSection(state)) { Content() } }
        item { with(AppValidityItem(viewModel, state)) { Content() } }
        item { with(AdminSearchAndFilterItem(viewModel, state)) { Render() } }
        // Tab 2: suggestions
        if (state.value.selectedTab == 2) {
            // An empty list gets a single placeholder row instead of keyed items, so the `items`
            // call below never runs with size 0.
            if (state.value.suggestions.isEmpty()) {
                item { emptyStateItem("Sem sugestoes por agora.") }
            } else {
                val suggestions = state.value.suggestions
                // Items are keyed by suggestion id so Compose keeps each row's state when the list
                // changes order. Ids must be unique, because LazyColumn rejects duplicate keys.
                items(
                    suggestions.size,
                    key = SuggestionKeyLookup({ (it as SuggestionItem).id }, suggestions),
                    contentType = SuggestionContentTypeLookup(NullContentType, suggestions)
                ) { index ->
                    with(SuggestionItemContent(suggestions)) { Content(index) }
                }
            }
        }
        // Tab 0: users
        if (state.value.selectedTab == 0) {
            // The header count comes from `filteredUsers`, so it tracks the active search or
            // filter. For example, if 3 of 10 users match, it shows 3.
            item { usersHeaderItem(viewModel, state) }
            if (state.value.filteredUsers.isEmpty()) {
                item { emptyStateItem("Nenhum utilizador na subscricao gratuita.") }
            } else {
                val filteredUsers = state.value.filteredUsers
                // Keyed by `userId`; the key lambda casts each element to UserActivitySummary,
                // which matches the list's element type.
                items(
                    filteredUsers.size,
                    key = AdminDashboardItemKeyFunction({ (it as UserActivitySummary).userId }, filteredUsers),
                    contentType = AdminDashboardItemContentTypeFunction(AdminDashboardItemsDefaultKey, filteredUsers)
                ) { index ->
                    val user = filteredUsers[index]
                    // Block and delete only open a confirmation dialog. Unblock, the credits and the
                    // subscription call the view model at once.
                    UserCard(
                        user = user,
                        onBlock = ShowBanDialogAction(user, showBanDialogForUser),
                        onUnblock = UnbanUserAction(viewModel, user),
                        onDelete = ShowDeleteUserDialogAction(user, showDeleteUserDialogForUser),
                        onAddCredits = AdjustCreditsAction(viewModel, user),
                        onGrantSubscription = GrantSubscriptionAction(viewModel, user)
                    )
                }
            }
        }
        // Tab 1: teams
        if (state.value.selectedTab == 1) {
            // On the teams tab the header and the team search field always show, even when no team
            // matches.
            item { teamsHeaderItem(showCreateTeamDialog) }
            item { with(TeamSearchField(viewModel, state)) { Content() } }
            if (state.value.filteredTeams.isEmpty()) {
                item { emptyStateItem("Nenhuma equipa encontrada.") }
            } else {
                val filteredTeams = state.value.filteredTeams
                // Keyed by `sessionId`, which is the same id type that
                // `showAddMemberDialogForSession` holds for the add-member dialog.
                items(
                    filteredTeams.size,
                    key = TeamSessionKeyLookup({ (it as TeamSessionSummary).sessionId }, filteredTeams),
                    contentType = TeamSessionContentTypeLookup(NullContentType, filteredTeams)
                ) { index ->
                    with(
                        TeamSessionItemContent(
                            items = filteredTeams,
                            viewModel = viewModel,
                            showAddMemberDialogForSession = showAddMemberDialogForSession,
                            showEditTeamDialogForSession = showEditTeamDialogForSession,
                            showDeleteTeamDialogForSession = showDeleteTeamDialogForSession
                        )
                    ) { Content(index) }
                }
            }
        }
        // A trailing 24 dp spacer keeps the last card off the bottom edge of the list.
        item { Spacer(modifier = Modifier.height(24.dp)) }
    }
}

/** Error banner; a tap clears it. */
@Composable
private fun errorItem(viewModel: AdminViewModel, msg: String) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = { viewModel.clearFeedback() }),
        shape = RoundedCornerShape(8.dp),
        color = racingRed.copy(alpha = 0.2f),
    ) {
        // The message is prefixed with a warning sign and drawn in the same red as the 20% tinted
        // background.
        Text("⚠ $msg", modifier = Modifier.padding(12.dp), color = racingRed, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Plain gray placeholder line used by each tab when its list is empty; the vertical padding keeps
 * it from sitting against the items above.
 */
@Composable
private fun emptyStateItem(text: String) {
    Text(text, modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp), color = pitwallGray, fontSize = 12.sp)
}

/** Users heading with the filtered count, and a refresh of the whole dashboard. */
@Composable
private fun usersHeaderItem(viewModel: AdminViewModel, state: State<AdminUiState>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            t("admin.utilizadores", state.value.filteredUsers.size),
            modifier = Modifier.weight(1f),
            color = racingGreen,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.2.sp
        )
        // This refresh calls `loadData()`, which reloads the dashboard data rather than only the
        // user list.
        TextButton(onClick = { viewModel.loadData() }) { Text(t("admin.actualizar"), color = pitwallGray, fontSize = 11.sp) }
    }
}

/** Teams heading with the button that opens the create-team dialog. */
@Composable
private fun teamsHeaderItem(showCreateTeamDialog: MutableState<Boolean>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            t("admin.criar_nova_equipa_admin"),
            modifier = Modifier.weight(1f),
            color = racingGreen,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.2.sp
        )
        // This only sets the flag to true; the dialog's Criar button resets it to false after
        // creating a team.
        Button(
            onClick = { showCreateTeamDialog.value = true },
            colors = ButtonDefaults.buttonColors(containerColor = racingGreen, contentColor = pitwallBlack)
        ) { Text(t("admin.criar_equipa")) }
    }
}
