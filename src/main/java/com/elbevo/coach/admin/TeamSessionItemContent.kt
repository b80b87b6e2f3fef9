/*
 * Draws one TeamCard per index after casting the element to TeamSessionSummary. It builds five
 * action objects for that team and passes them to the card in a fixed order. The add, edit and
 * delete actions get the shared MutableState holders given to this class. The remove-member and
 * change-role actions get the view model instead. Each action is remembered, so recomposing with
 * the same summary reuses the same objects.
 */
package com.elbevo.coach.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Items content of the team sessions LazyColumn: one team card per index.
internal class TeamSessionItemContent(
  private val items: kotlin.collections.List<*>,
  private val viewModel: AdminViewModel,
  private val showAddMemberDialogForSession: MutableState<String?>,
  private val showEditTeamDialogForSession: MutableState<com.elbevo.coach.admin.TeamSessionSummary?>,
  private val showDeleteTeamDialogForSession: MutableState<com.elbevo.coach.admin.TeamSessionSummary?>,
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
      // Throws ClassCastException if the element at this index is not a TeamSessionSummary.
      val item = items[index] as TeamSessionSummary
      // A new item instance rebuilds each action so it never refers to an earlier session.
      val onAddMember = remember(item) {
        AddMemberAction(
            team = item,
            showAddMemberDialogForSession = showAddMemberDialogForSession
        )
      }
      val onEditTeam = remember(item) {
        EditTeamAction(
            team = item,
            showEditTeamDialogForSession = showEditTeamDialogForSession
        )
      }
      // This key also includes viewModel, so a different view model builds a new action instead of
      // keeping one bound to the old view model.
      val onRemoveMember = remember(viewModel, item) {
        RemoveMemberAction(
            viewModel = viewModel,
            team = item
        )
      }
      val onChangeRole = remember(viewModel, item) {
        ChangeMemberRoleAction(
            viewModel = viewModel,
            team = item
        )
      }
      val onDeleteTeam = remember(item) {
        DeleteTeamAction(
            team = item,
            showDeleteTeamDialogForSession = showDeleteTeamDialogForSession
        )
      }
      TeamCard(item, onAddMember, onEditTeam,
          onRemoveMember, onChangeRole, onDeleteTeam)
  }
}
