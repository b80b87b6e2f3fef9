/*
 * Renders the edit-session form as a column of three single-line text fields and a row of status
 * chips. Each field and the chips are bound two-way to a MutableState passed in by the caller, so
 * every keystroke or chip tap writes straight into that state. The chips match editStatus
 * case-insensitively against "draft", "live" and "ended", and a tap stores the chosen lowercase
 * value.
 */
package com.elbevo.coach.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.pitwallCardElevated
import com.elbevo.coach.presentation.theme.pitwallGray
import com.elbevo.coach.presentation.theme.racingAmber

/**
 * Form de edição de sessão no diálogo editar sessão.
 * Inclui campos nome equipa, piloto, nome evento e seletor estado (`draft | live | ended`).
 * Escolher um estado grava o seu valor em `editStatus`.
 */
internal class AdminDashboardEditForm(
    private val editTeamName: MutableState<String>,
    private val editPilotName: MutableState<String>,
    private val editEventName: MutableState<String>,
    private val editStatus: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each keystroke is written into editTeamName as typed, with no trimming or filtering;
            // the two fields below follow the same pattern for pilot and event names.
            OutlinedTextField(value = editTeamName.value, onValueChange = { editTeamName.value = it }, label = { Text(t("admin.nome_equipa")) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            OutlinedTextField(value = editPilotName.value, onValueChange = { editPilotName.value = it }, label = { Text(t("admin.nome_piloto")) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            OutlinedTextField(value = editEventName.value, onValueChange = { editEventName.value = it }, label = { Text(t("admin.evento_elbevo")) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            Text(t("admin.estado_sessao"), fontSize = 12.sp, color = pitwallGray)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each pair maps a stored status value to its Portuguese chip label, and the list
                // order sets the chips' left-to-right order.
                listOf("draft" to "Rascunho", "live" to "Ao Vivo", "ended" to "Terminada").forEach { (value, label) ->
                    val isSel = editStatus.value.lowercase() == value
                    // A tap replaces editStatus with the chip's lowercase value, so "Live" becomes
                    // "live". The selected chip is drawn on racingAmber, the others on
                    // pitwallCardElevated.
                    Surface(modifier = Modifier.clickable(onClick = { editStatus.value = value }), shape = RoundedCornerShape(6.dp), color = if (isSel) racingAmber else pitwallCardElevated) {
                        // The selection flag and label are passed on, and the returned composable
                        // is invoked straight away inside the chip.
                        AdminDashboardScreen7_4_1_4_1_2(isSel, label)()
                    }
                }
            }
        }
    }

}
