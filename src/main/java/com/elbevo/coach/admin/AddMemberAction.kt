package com.elbevo.coach.admin

import androidx.compose.runtime.MutableState

/** Abre o dialog de adicionar membro para a sessão do [team]. */
internal class AddMemberAction(
    private val team: TeamSessionSummary,
    private val showAddMemberDialogForSession: MutableState<String?>,
) : (() -> Unit) {
    override fun invoke() {
        // Keyed by session id only, while the edit and delete dialogs store the whole summary.
        showAddMemberDialogForSession.value = team.sessionId
    }
}
