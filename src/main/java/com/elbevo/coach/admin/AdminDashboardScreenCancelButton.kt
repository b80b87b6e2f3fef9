/*
 * Renders a cancel text button that only sets the shared user-selection state to null, without
 * calling any delete.
 */
package com.elbevo.coach.admin

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.pitwallGray

class AdminDashboardScreenCancelButton(
    private val showDeleteUserDialogForUser: MutableState<UserActivitySummary?>
) {
    @Composable
    operator fun invoke() {
    TextButton(onClick = { showDeleteUserDialogForUser.value = null }) {
        Text(t("comum.cancelar"), color = pitwallGray)
    }
    }
}
