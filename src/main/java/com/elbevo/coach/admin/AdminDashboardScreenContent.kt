package com.elbevo.coach.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Returns the body lambda so the caller can pass in the scaffold padding. The dialog states are
 * only set here; the caller shows the dialogs.
 */
@Composable
private fun AdminDashboardScreenContent(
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
        // Error and success banners sit above the tabs, so they show on every tab.
        state.value.error?.let { msg ->
            item { errorItem(viewModel, msg) }
        }
        state.value.successMessage?.let { msg ->
            item { successItem(viewModel, msg) }
        }
        item { tabsItem(state) }
        item { actionsItem(viewModel, state) }
        item { filtersItem(state, viewModel) }
        // Tab 2: suggestions
        if (state.value.selectedTab == 2) {
            if (state.value.suggestions.isEmpty()) {
                item { emptyStateItem("Sem sugestoes por agora.") }
            } else {
                val suggestions = state.value.suggestions
                // Captures one list so the item count and the index lookups refer to the same
                // list.
                items(suggestions.size) { index ->
                    suggestionItem(suggestions, index)
                }
            }
        }
        // Tab 0: users
        if (state.value.selectedTab == 0) {
            item { usersHeaderItem(viewModel, state) }
            if (state.value.filteredUsers.isEmpty()) {
                item { emptyStateItem("Nenhum utilizador na subscricao gratuita.") }
            } else {
                val filteredUsers = state.value.filteredUsers
                // Keying by userId keeps each card's state with its user when the filter changes.
                // Compose rejects a repeated key, so userIds must be unique.
                items(filteredUsers.size, key = { filteredUsers[it].userId }) { index ->
                    val user = filteredUsers[index]
                    // Block and delete only open a confirmation dialog. Unblock and the
                    // subscription changes call the view model at once.
                    UserCard(
                        user = user,
                        onBlock = {
                            showBanDialogForUser.value = user
                        },
                        onUnblock = { viewModel.unblockUser(user.userId) },
                        onDelete = {
                            showDeleteUserDialogForUser.value = user
                        },
                        onChangeToFreemium = { viewModel.changeSubscription(user.userId, "freemium") },
                        onChangeToPremium = { viewModel.changeSubscription(user.userId, "premium") }
                    )
                }
            }
        }
        // Tab 1: teams
        if (state.value.selectedTab == 1) {
            item { teamsHeaderItem(showCreateTeamDialog) }
            item { teamsActionsItem(viewModel, state) }
            if (state.value.filteredTeams.isEmpty()) {
                item { emptyStateItem("Nenhuma equipa encontrada.") }
            } else {
                val filteredTeams = state.value.filteredTeams
                // Keyed by sessionId for the same reason as users, so sessionIds must be unique
                // too.
                items(filteredTeams.size, key = { filteredTeams[it].sessionId }) { index ->
                    teamItem(
                        filteredTeams = filteredTeams,
                        index = index,
                        viewModel = viewModel,
                        showAddMemberDialogForSession = showAddMemberDialogForSession,
                        showEditTeamDialogForSession = showEditTeamDialogForSession,
                        showDeleteTeamDialogForSession = showDeleteTeamDialogForSession
                    )
                }
            }
        }
        // Leaves space below the last item.
        item { Spacer(modifier = Modifier.height(24.dp)) }
    }
}
