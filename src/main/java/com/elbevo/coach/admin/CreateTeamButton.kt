/*
 * Confirm button of the create-team dialog. It reads the four text-field states, sends the team to
 * `viewModel.createTeam` when at least a team or pilot name is given, and then closes the dialog
 * by setting `showCreateTeamDialog` back to false.
 */
package com.elbevo.coach.admin

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elbevo.coach.presentation.theme.pitwallBlack
import com.elbevo.coach.presentation.theme.racingGreen

@Composable
internal fun CreateTeamButton(
    viewModel: AdminViewModel,
    teamNameInput: androidx.compose.runtime.MutableState<String>,
    pilotNameInput: androidx.compose.runtime.MutableState<String>,
    eventIdInput: androidx.compose.runtime.MutableState<String>,
    ownerEmailInput: androidx.compose.runtime.MutableState<String>,
    showCreateTeamDialog: androidx.compose.runtime.MutableState<Boolean>
) {
    Button(
        onClick = {
            if (teamNameInput.value.isNotBlank() || pilotNameInput.value.isNotBlank()) {
                viewModel.createTeam(
                    teamName = teamNameInput.value.trim().ifBlank { "Equipa ${pilotNameInput.value}" },
                    pilotName = pilotNameInput.value.trim().ifBlank { "Piloto" },
                    elbevoEventId = eventIdInput.value.trim().ifBlank { null },
                    ownerEmail = ownerEmailInput.value.trim().ifBlank { null }
                )
                // The dialog closes right after the call, without waiting for the view model to
                // report success or failure.
                showCreateTeamDialog.value = false
            }
        },
        colors = ButtonDefaults.buttonColors(
            containerColor = racingGreen,
            contentColor = pitwallBlack
        )
    ) {
        Text("Criar")
    }
}
