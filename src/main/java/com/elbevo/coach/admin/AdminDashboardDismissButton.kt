/*
 * Renders the dismiss text button of the add-member dialog, which closes it by setting the shared
 * showAddMemberDialogForSession state to null.
 */
package com.elbevo.coach.admin

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.pitwallGray

/**
 * Botão dismissar diálogo adicionar membro.
 * Define o state `showAddMemberDialogForSession` a `null`.
 */
internal class AdminDashboardDismissButton(
    private val showAddMemberDialogForSession: MutableState<String?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Only the dialog state is changed here; nothing is sent to the view model and no input
        // state is touched.
        TextButton(onClick = { showAddMemberDialogForSession.value = null }) { Text(t("comum.voltar"), color = pitwallGray) }
    }

}
