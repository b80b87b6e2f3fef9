/*
 * Renders the dismiss button of the edit-team dialog. Clicking it sets the shared session state to
 * null, which closes the dialog without calling the view model, so any edits typed so far are not
 * saved.
 */
package com.elbevo.coach.admin

import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

// Dismiss button of the edit-team dialog: closes the dialog.
internal class AdminDashboardScreen7_3(
    private val showEditTeamDialogForSession: MutableState<TeamSessionSummary?>,
) {
    @Composable
    operator fun invoke() {
        // The onClick lambda is remembered without keys and reused across recompositions.
        TextButton(
            onClick =
                remember {
                    { showEditTeamDialogForSession.value = null }
                },
            modifier = Modifier,
            enabled = true,
            shape = ButtonDefaults.textShape,
            colors = ButtonDefaults.textButtonColors(),
            elevation = null,
            border = null,
            contentPadding = ButtonDefaults.TextButtonContentPadding,
            interactionSource = null,
            content = ComposableSingletonsAdminDashboardScreen.lambda23,
        )
    }
}
