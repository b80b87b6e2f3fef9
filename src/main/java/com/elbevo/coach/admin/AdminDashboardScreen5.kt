/*
 * Renders the dismiss action of the create-team dialog as a text button. Clicking it sets the
 * shared dialog-visibility state to false, and whoever owns that MutableState reads it to decide
 * whether the dialog stays shown.
 */
package com.elbevo.coach.admin

import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

// Dismiss button of the create-team dialog: closes the dialog.
internal class AdminDashboardScreen5(
    private val showCreateTeamDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The click lambda is remembered with no keys, so every recomposition reuses the lambda
        // created first.
        TextButton(
            onClick = remember { { showCreateTeamDialog.value = false } },
            modifier = Modifier,
            enabled = true,
            shape = ButtonDefaults.textShape,
            colors = ButtonDefaults.textButtonColors(),
            elevation = null,
            border = null,
            contentPadding = ButtonDefaults.TextButtonContentPadding,
            interactionSource = null,
            content = ComposableSingletonsAdminDashboardScreen.lambda16,
        )
    }
}
