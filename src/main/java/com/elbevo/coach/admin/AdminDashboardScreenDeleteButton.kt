/*
 * Renders the confirm button that asks the view model to delete one user and then clears the
 * shared user-selection state.
 */
package com.elbevo.coach.admin

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.racingRed

class AdminDashboardScreenDeleteButton(
    private val viewModel: AdminViewModel,
    private val targetUser: UserActivitySummary,
    private val showDeleteUserDialogForUser: MutableState<UserActivitySummary?>
) {
    @Composable
    operator fun invoke() {
    // The delete runs before the state is cleared. The deleted id comes from targetUser, which is
    // fixed when the button is built, so clearing the state cannot change which user is deleted.
    Button(
        onClick = {
            viewModel.deleteUser(targetUser.userId)
            showDeleteUserDialogForUser.value = null
        },
        colors = ButtonDefaults.buttonColors(containerColor = racingRed)
    ) { Text(t("comum.apagar")) }
    }
}
