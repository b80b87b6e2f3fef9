/*
 * Renders the confirm button of the edit-team dialog in RacingAmber with PitwallBlack text.
 * Clicking it sends the edited fields for one team session to the view model and then closes the
 * dialog by clearing the shared session state.
 */
package com.elbevo.coach.admin

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.elbevo.coach.presentation.theme.PitwallBlack
import com.elbevo.coach.presentation.theme.RacingAmber

// Confirm button of the edit-team dialog: saves the trimmed values and closes the dialog.
internal class AdminDashboardScreen7_2(
    private val viewModel: AdminViewModel,
    private val team: TeamSessionSummary,
    private val editTeamName: MutableState<String>,
    private val editPilotName: MutableState<String>,
    private val editEventName: MutableState<String>,
    private val editStatus: MutableState<String>,
    private val showEditTeamDialogForSession: MutableState<TeamSessionSummary?>,
) {
    @Composable
    operator fun invoke() {
        // The click lambda is remembered with viewModel and team as keys, so it is rebuilt when
        // either one changes. The edit states are read when the button is clicked, not when the
        // lambda is created, so the latest typed text is always used.
        Button(
            onClick =
                remember(
                    viewModel,
                    team,
                ) {
                    {
                        // The three names are trimmed of surrounding whitespace before saving,
                        // while editStatus is passed unchanged. A field left empty is still sent
                        // as an empty string.
                        viewModel.updateTeam(
                            team.sessionId,
                            editTeamName.value.trim(),
                            editPilotName.value.trim(),
                            editEventName.value.trim(),
                            editStatus.value,
                        )
                        // Setting the session state to null after the update call hides the
                        // dialog.
                        showEditTeamDialogForSession.value = null
                    }
                },
            modifier = Modifier,
            enabled = true,
            shape = ButtonDefaults.shape,
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = RacingAmber,
                    contentColor = PitwallBlack,
                ),
            elevation = ButtonDefaults.buttonElevation(),
            border = null,
            contentPadding = ButtonDefaults.ContentPadding,
            interactionSource = null,
            content = ComposableSingletonsAdminDashboardScreen.lambda22,
        )
    }
}
