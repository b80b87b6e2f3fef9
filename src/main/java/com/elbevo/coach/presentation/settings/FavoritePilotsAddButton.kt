package com.elbevo.coach.presentation.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elbevo.coach.presentation.theme.pitwallBlack
import com.elbevo.coach.presentation.theme.racingGreen

// Confirms the add-pilot dialog when a name or a transponder was entered, then clears the inputs.
internal fun favoritePilotsAddButton(
    onAddPilot: (String, String, String) -> Unit,
    pilotNameInput: MutableState<String>,
    transponderInput: MutableState<String>,
    clubInput: MutableState<String>,
    showAddDialog: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit
): @Composable () -> Unit = {
    Button(
        onClick = {
                    if (pilotNameInput.value.isBlank() && transponderInput.value.isBlank()) return@Button
                    onAddPilot(
                        pilotNameInput.value.trim(),
                        transponderInput.value.trim(),
                        clubInput.value.trim()
                    )
                    pilotNameInput.value = ""
                    transponderInput.value = ""
                    clubInput.value = ""
                    showAddDialog.value = false
                },
        colors = ButtonDefaults.buttonColors(containerColor = racingGreen, contentColor = pitwallBlack),
        content = content
    )
}
