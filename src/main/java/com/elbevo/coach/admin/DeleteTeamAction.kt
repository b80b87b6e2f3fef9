package com.elbevo.coach.admin

import androidx.compose.runtime.MutableState

/** Abre o dialog de confirmar exclusão da equipe do [team]. */
internal class DeleteTeamAction(
    private val team: TeamSessionSummary,
    private val showDeleteTeamDialogForSession: MutableState<TeamSessionSummary?>,
) : (() -> Unit) {
    override fun invoke() {
        // Only opens the confirmation dialog; no deletion happens in this action.
        showDeleteTeamDialogForSession.value = team
    }
}
