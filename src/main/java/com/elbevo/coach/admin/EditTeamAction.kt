package com.elbevo.coach.admin

import androidx.compose.runtime.MutableState

/** Abre o dialog de editar a equipe do [team]. */
internal class EditTeamAction(
    private val team: TeamSessionSummary,
    private val showEditTeamDialogForSession: MutableState<TeamSessionSummary?>,
) : (() -> Unit) {
    override fun invoke() {
        // Stores the summary instance this action was built with.
        showEditTeamDialogForSession.value = team
    }
}
