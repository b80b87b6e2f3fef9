/*
 * Draws the body of the intercom session settings card in Compose from four inputs: the view
 * model, the active session, the form state and the list of found sessions. The composable keeps
 * no state of its own. Each switch, field and button shows a value read from `form`, `sessions` or
 * `activeSession` and hands user changes to a view model setter passed as a method reference. The
 * `advancedMode` flag decides whether the manual fields or the automatic session controls are
 * drawn.
 */
package com.elbevo.coach.intercom

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.pitwallDivider
import com.elbevo.coach.presentation.theme.pitwallGray
import com.elbevo.coach.presentation.theme.racingAmber
import com.elbevo.coach.presentation.theme.racingGreen
import com.elbevo.coach.session.RaceSession

/**
 * Body of the session configuration card: a header row with the manual-mode
 * switch, then either the manual form (server, token, name, role) or the
 * automatic session picker / status line followed by the refresh button.
 */
@Composable
internal fun ColumnScope.IntercomCardContent(
    viewModel: IntercomViewModel,
    activeSession: RaceSession?,
    form: IntercomFormState,
    sessions: List<RaceSession>,
) {
    // The 12dp padding and 10dp vertical spacing apply to the header row and to every field or row
    // below it.
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Header with the manual-mode switch.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // `weight(1f)` gives the title all the leftover width, which pushes the "manual mode"
            // label and the switch to the right edge.
            Text(
                t("intercom.configura_sess"),
                color = racingAmber,
                fontSize = 11.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.weight(1f),
            )
            Text(
                t("intercom.modo_manual"),
                color = pitwallGray,
                fontSize = 11.sp,
            )
            Spacer(Modifier.width(6.dp))
            // The switch is controlled. Toggling it only calls `setAdvancedMode`, and the thumb
            // moves once a `form` with the new `advancedMode` value is passed back in.
            Switch(
                checked = form.advancedMode,
                onCheckedChange = viewModel::setAdvancedMode,
                colors = SwitchDefaults.colors(
                    checkedTrackColor = racingGreen,
                    uncheckedTrackColor = pitwallDivider,
                ),
            )
        }
        // Only one branch is drawn, so the fields of the other mode are hidden. This composable
        // does not reset or clear them.
        if (form.advancedMode) {
            // Every keystroke goes to `setUrl`, and the field always shows `form.url`, so the view
            // model decides what text stays.
            OutlinedTextField(
                value = form.url,
                onValueChange = viewModel::setUrl,
                label = { Text(t("intercom.servidor")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The token is masked with `PasswordVisualTransformation`. Unlike the other fields it
            // is not `singleLine`, so long masked input can wrap onto more lines.
            OutlinedTextField(
                value = form.token,
                onValueChange = viewModel::setToken,
                label = { Text(t("intercom.token")) },
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = form.name,
                onValueChange = viewModel::setName,
                label = { Text(t("intercom.nome")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The current role and the `setRole` callback go to `RolePicker`.
            RolePicker(role = form.role, onRole = viewModel::setRole)
        } else {
            // Automatic mode: with more than one session the user picks one;
            // otherwise a status line shows the chosen team or that the
            // search is still running.
            if (sessions.size > 1) {
                // The picker appears only with two or more sessions. It highlights
                // `form.selectedSessionId` and reports choices through `setSelectedSession`.
                SessionPicker(
                    sessions = sessions,
                    selectedId = form.selectedSessionId,
                    onSession = viewModel::setSelectedSession,
                )
            } else {
                // This covers zero or one found session, and the text depends on `activeSession`,
                // not on the list. With one session but a null `activeSession`, the "searching for
                // team" text is still shown.
                Text(
                    activeSession?.let {
                        // The team's display name is passed as an argument to the translated
                        // string.
                        t("intercom.equipa_escolhida_automaticamente", it.teamDisplayName())
                    } ?: t("intercom.a_procurar_equipa"),
                    color = pitwallGray,
                    fontSize = 12.sp,
                )
            }

            // Action row
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The refresh button exists only in automatic mode, fills the row through
                // `weight(1f)`, and uses a fixed symbol instead of a translated label.
                OutlinedButton(
                    onClick = viewModel::refreshSessions,
                    modifier = Modifier.weight(1f),
                ) { Text("↻", color = racingGreen) }
            }
        }
    }
}
