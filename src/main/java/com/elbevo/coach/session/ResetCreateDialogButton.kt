/*
 * Cancel button for the create dialog that closes it and puts every form field back to the values
 * passed in, discarding what the user typed.
 */
package com.elbevo.coach.session

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elbevo.coach.i18n.t

@Composable
fun ResetCreateDialogButton(className: String?, pilotName: String?, transponder: String?, eventId: String?, showCreateDialog: MutableState<Boolean>, teamNameInput: MutableState<String>, pilotNameInput: MutableState<String>, transponderInput: MutableState<String>, teamEventIdInput: MutableState<String>) {
    // Each null argument resets its field to an empty string; className seeds the team name field.
    TextButton(onClick = {
        showCreateDialog.value = false
        teamNameInput.value = className ?: ""
        pilotNameInput.value = pilotName ?: ""
        transponderInput.value = transponder ?: ""
        teamEventIdInput.value = eventId ?: ""
    }) { Text(t("profile.cancelar")) }
}
