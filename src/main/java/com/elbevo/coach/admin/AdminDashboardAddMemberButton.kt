/*
 * Renders the confirm button of the add-member dialog. On click it checks that the email text is
 * not blank, then sends the session id, the trimmed email and the current role to
 * viewModel.addMemberToTeam. It then closes the dialog by setting the shared
 * showAddMemberDialogForSession state to null.
 */
package com.elbevo.coach.admin

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.pitwallBlack
import com.elbevo.coach.presentation.theme.racingGreen

/**
 * Botão confirmar adicionar membro no diálogo adicionar membro.
 * Chama `AdminViewModel.addMemberToTeam` com `emailInput` e `selectedRole` actuais, e fecha o diálogo.
 */
internal class AdminDashboardAddMemberButton(
    private val viewModel: AdminViewModel,
    private val sessionId: String,
    private val emailInput: MutableState<String>,
    private val selectedRole: MutableState<String>,
    private val showAddMemberDialogForSession: MutableState<String?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Button(onClick = { if (emailInput.value.isNotBlank()) { viewModel.addMemberToTeam(sessionId, emailInput.value.trim(), selectedRole.value); showAddMemberDialogForSession.value = null } }, colors = ButtonDefaults.buttonColors(containerColor = racingGreen, contentColor = pitwallBlack)) { Text(t("comum.adicionar")) }
    }

}
