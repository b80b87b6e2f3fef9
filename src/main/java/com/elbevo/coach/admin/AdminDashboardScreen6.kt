/*
 * Draws the body of the create-team dialog: a hint line followed by four single-line outlined text
 * fields for team name, pilot name, owner email and event id. Each field shows the current value
 * of its own MutableState and writes every edit straight back into it. Because of that, the holder
 * of these states has the latest text when the dialog's confirm action runs. No validation,
 * trimming or error display happens here, and isError is fixed to false for all four fields.
 */
package com.elbevo.coach.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.PitwallGray

// Body of the create-team dialog: hint text and the four input fields.
internal class AdminDashboardScreen6(
    private val teamNameInput: MutableState<String>,
    private val pilotNameInput: MutableState<String>,
    private val ownerEmailInput: MutableState<String>,
    private val eventIdInput: MutableState<String>,
) {
    /**
     * Reads all four state values during composition, so a change to any one of them recomposes
     * this body.
     */
    @Composable
    operator fun invoke() {
        // Stacks the hint and the fields top to bottom, aligned to the start edge, with 8 dp
        // between each pair of neighbouring children.
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The hint text is looked up through t by its key, so its wording follows the current
            // language. It is drawn at 12 sp in PitwallGray so it reads as secondary to the
            // fields.
            Text(
                t("admin.configura_equipa_nome_piloto_utilizador"),
                color = PitwallGray,
                fontSize = 12.sp,
            )
            // Team name field: it fills the width, shows teamNameInput and replaces it with each
            // edit. singleLine together with maxLines = 1 keeps it to one line, and its label is
            // lambda18.
            OutlinedTextField(
                value = teamNameInput.value,
                onValueChange = remember { { teamNameInput.value = it } },
                modifier = Modifier.fillMaxWidth(),
                enabled = true,
                readOnly = false,
                label = ComposableSingletonsAdminDashboardScreen.lambda18,
                placeholder = null,
                leadingIcon = null,
                trailingIcon = null,
                prefix = null,
                suffix = null,
                supportingText = null,
                isError = false,
                visualTransformation = VisualTransformation.Companion.None,
                singleLine = true,
                maxLines = 1,
                minLines = 1,
                interactionSource = null,
                shape = OutlinedTextFieldDefaults.shape,
            )
            // Pilot name field, set up like the one above. Its remembered setter writes only to
            // pilotNameInput, and its label is lambda19.
            OutlinedTextField(
                value = pilotNameInput.value,
                onValueChange = remember { { pilotNameInput.value = it } },
                modifier = Modifier.fillMaxWidth(),
                enabled = true,
                readOnly = false,
                label = ComposableSingletonsAdminDashboardScreen.lambda19,
                placeholder = null,
                leadingIcon = null,
                trailingIcon = null,
                prefix = null,
                suffix = null,
                supportingText = null,
                isError = false,
                visualTransformation = VisualTransformation.Companion.None,
                singleLine = true,
                maxLines = 1,
                minLines = 1,
                interactionSource = null,
                shape = OutlinedTextFieldDefaults.shape,
            )
            // Owner email field: no keyboard type is set and VisualTransformation is None, so the
            // text is shown as typed and any string is accepted. Edits go to ownerEmailInput.
            OutlinedTextField(
                value = ownerEmailInput.value,
                onValueChange = remember { { ownerEmailInput.value = it } },
                modifier = Modifier.fillMaxWidth(),
                enabled = true,
                readOnly = false,
                label = ComposableSingletonsAdminDashboardScreen.lambda20,
                placeholder = null,
                leadingIcon = null,
                trailingIcon = null,
                prefix = null,
                suffix = null,
                supportingText = null,
                isError = false,
                visualTransformation = VisualTransformation.Companion.None,
                singleLine = true,
                maxLines = 1,
                minLines = 1,
                interactionSource = null,
                shape = OutlinedTextFieldDefaults.shape,
            )
            // Event id field: input is not limited to digits here, and the raw string, including
            // any spaces, is stored in eventIdInput.
            OutlinedTextField(
                value = eventIdInput.value,
                onValueChange = remember { { eventIdInput.value = it } },
                modifier = Modifier.fillMaxWidth(),
                enabled = true,
                readOnly = false,
                label = ComposableSingletonsAdminDashboardScreen.lambda21,
                placeholder = null,
                leadingIcon = null,
                trailingIcon = null,
                prefix = null,
                suffix = null,
                supportingText = null,
                isError = false,
                visualTransformation = VisualTransformation.Companion.None,
                singleLine = true,
                maxLines = 1,
                minLines = 1,
                interactionSource = null,
                shape = OutlinedTextFieldDefaults.shape,
            )
        }
    }
}
