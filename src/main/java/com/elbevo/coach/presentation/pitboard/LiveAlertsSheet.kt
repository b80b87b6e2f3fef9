/*
 * Builds the live voice-alert settings panel as a modal bottom sheet that holds no alert state of
 * its own. The caller passes in the set of enabled alert types, the voice flag and the suggestion
 * status. Every tap goes back through a callback, so switches and button labels change only when
 * the caller recomposes with new values. copyFor maps each LiveAlertType to a localized title and
 * spoken example, and LiveAlertsSheet draws one row per enum entry in declaration order.
 * SuggestionBox keeps only the draft text locally and shows the send status it is given.
 */
package com.elbevo.coach.presentation.pitboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.engine.LiveAlertType
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.PitwallBlack
import com.elbevo.coach.presentation.theme.PitwallCard
import com.elbevo.coach.presentation.theme.PitwallDimGray
import com.elbevo.coach.presentation.theme.PitwallDivider
import com.elbevo.coach.presentation.theme.PitwallGray
import com.elbevo.coach.presentation.theme.PitwallSurface
import com.elbevo.coach.presentation.theme.PitwallWhite
import com.elbevo.coach.presentation.theme.RacingAmber
import com.elbevo.coach.presentation.theme.RacingGreen
import com.elbevo.coach.presentation.theme.RacingRed

// Title and spoken example shown for each alert type.
@Composable
private fun copyFor(type: LiveAlertType): AlertCopy = when (type) {
    // The when is an expression over the enum with no else branch, so Kotlin requires it to be
    // exhaustive. A new LiveAlertType will not compile until it gets a branch here.
    LiveAlertType.LAP_TIME -> AlertCopy(
        t("alertas.tempo_volta"),
        t("alertas.bruno_brito_quarenta_tres_oito"),
    )
    LiveAlertType.GAP_AHEAD -> AlertCopy(
        t("alertas.distancia_frente"),
        t("alertas.segundo_duas_decimas_alves"),
    )
    LiveAlertType.GAP_BEHIND -> AlertCopy(
        t("alertas.distancia_tras"),
        t("alertas.cruz_oito_decimas_atras"),
    )
    LiveAlertType.CLOSING_AHEAD -> AlertCopy(
        t("alertas.apanhar_frente"),
        t("alertas.aproximar_alves_recuperou_seis_decimas"),
    )
    LiveAlertType.THREAT_BEHIND -> AlertCopy(
        t("alertas.tras_chegar"),
        t("alertas.cruz_chegar_ganhou_oito_decimas"),
    )
    LiveAlertType.CATCH_ESTIMATE -> AlertCopy(
        t("alertas.previsao_ultrapassagem"),
        t("alertas.apanha_duas_voltas"),
    )
    LiveAlertType.POSITION_CHANGE -> AlertCopy(
        t("alertas.mudancas_posicao"),
        t("alertas.subiu_terceiro"),
    )
    LiveAlertType.BEST_LAP -> AlertCopy(
        t("alertas.melhor_volta"),
        t("alertas.melhor_volta_dele_quarenta_dois"),
    )
    LiveAlertType.PACE_DROP -> AlertCopy(
        t("alertas.ritmo_cair"),
        t("alertas.ritmo_cair_2"),
    )
    LiveAlertType.LEADER_GAP -> AlertCopy(
        t("alertas.distancia_lider"),
        t("alertas.tres_segundos_lider"),
    )
    LiveAlertType.LAST_LAPS -> AlertCopy(
        t("alertas.ltimas_voltas"),
        t("alertas.ultimas_voltas"),
    )
    LiveAlertType.RIVAL_BATTLE -> AlertCopy(
        t("alertas.luta_com_outro_carro"),
        t("alertas.luta_com_alves"),
    )
    LiveAlertType.LAP_COMPARISON -> AlertCopy(
        t("alertas.comparacao_com_media"),
        t("alertas.duas_decimas_mais_rapido_que"),
    )
    LiveAlertType.FASTEST_OF_HEAT -> AlertCopy(
        t("alertas.volta_mais_rapida_manga"),
        t("alertas.volta_mais_rapida_manga_2"),
    )
    LiveAlertType.PACK_POSITION -> AlertCopy(
        t("alertas.posicao_pelotao"),
        t("alertas.terceiro_catorze"),
    )
    LiveAlertType.CONSISTENCY -> AlertCopy(
        t("alertas.consistencia"),
        t("alertas.muito_consistente_voltas_irregulares"),
    )
    LiveAlertType.PIT_STOP -> AlertCopy(
        t("alertas.boxes"),
        t("alertas.entrou_nas_boxes_saiu_das"),
    )
    LiveAlertType.LEADER_CHANGE -> AlertCopy(
        t("alertas.mudanca_lider"),
        t("alertas.passou_liderar_alves"),
    )
}

/**
 * Bottom sheet with the voice-alert settings: a button to switch the voice on or off, a button
 * to stop the session, one switch per [LiveAlertType] with its title and an example of what is
 * spoken, and a box to suggest a new alert. Switch states are read from [enabled]; toggling
 * calls [onToggle].
 *
 * [hasFocusPilot] tells whether a driver is being followed; without one the panel shows a hint
 * to pick a driver from the list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LiveAlertsSheet(
    enabled: Set<LiveAlertType>,
    hasFocusPilot: Boolean,
    suggestionState: SuggestionState,
    ttsEnabled: Boolean,
    onToggle: (LiveAlertType, Boolean) -> Unit,
    onTtsToggle: () -> Unit,
    onStopSession: () -> Unit,
    onSuggest: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Swiping the sheet away or tapping outside it only calls onDismiss. The caller owns
    // visibility and must stop composing this sheet for it to stay closed.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = PitwallSurface,
    ) {
        // verticalScroll comes before the padding, so the 24dp bottom padding is part of the
        // scrolled content and is reached at the end of the list.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                // Lets the list scroll when it is taller than the sheet.
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Voice toggle and stop-session buttons.
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The label names the action the tap will take, not the current state. While the
                // voice is on, the button is neutral and reads as silence; while it is off, it is
                // green and reads as switch on.
                Button(
                    onClick = onTtsToggle,
                    modifier = Modifier.weight(1f).height(56.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (ttsEnabled) PitwallCard else RacingGreen,
                        contentColor = if (ttsEnabled) PitwallWhite else PitwallBlack,
                    ),
                ) { Text(if (ttsEnabled) "SILENCIAR A VOZ" else "LIGAR A VOZ", fontWeight = FontWeight.Black, fontSize = 12.sp, letterSpacing = 0.5.sp) }

                // onStopSession is called straight from the tap, with no confirmation step inside
                // this sheet.
                Button(
                    onClick = onStopSession,
                    modifier = Modifier.weight(1f).height(56.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = RacingRed,
                        contentColor = PitwallWhite,
                    ),
                ) { Text("TERMINAR A SESSÃO", fontWeight = FontWeight.Black, fontSize = 12.sp, letterSpacing = 0.5.sp) }
            }

            Text(
                text = t("alertas.alertas_voz"),
                color = PitwallWhite,
                fontSize = 15.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.5.sp,
            )
            // With no followed driver, the hint turns amber to draw the eye, because the alerts
            // below only speak about the followed driver.
            Text(
                if (hasFocusPilot) "O que queres ouvir sobre o piloto que estás a acompanhar."
                else "Toca num piloto da lista para o acompanhar — estes alertas são sobre ele.",
                color = if (hasFocusPilot) PitwallGray else RacingAmber,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                modifier = Modifier.padding(bottom = 8.dp),
            )

            // One toggle row per alert type, with its title and an example of what is spoken.
            for (type in LiveAlertType.entries) {
                // copyFor runs for every alert type on each recomposition of the sheet, so adding
                // a type adds a row with no other change here.
                val copy = copyFor(type)
                // Tapping anywhere on the row flips the current state. If PACE_DROP is in enabled,
                // type !in enabled is false, so the call is onToggle(PACE_DROP, false). The row
                // does not change enabled itself, so nothing moves until the caller passes a new
                // set.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(PitwallCard)
                        .clickable { onToggle(type, type !in enabled) }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the text column all width left over after the Switch, so
                    // long examples wrap instead of pushing the switch off the row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            copy.title,
                            color = PitwallWhite,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            copy.example,
                            color = PitwallDimGray,
                            fontSize = 11.sp,
                            lineHeight = 15.sp,
                        )
                    }
                    // checked comes only from enabled, and onCheckedChange passes the requested
                    // value. This is the same call a row tap makes, so the switch and the row stay
                    // in agreement.
                    Switch(
                        checked = type in enabled,
                        onCheckedChange = { onToggle(type, it) },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = PitwallBlack,
                            checkedTrackColor = RacingGreen,
                            uncheckedThumbColor = PitwallDimGray,
                        ),
                    )
                }
                // The parent column also adds 4dp between each child, so the gap between two rows
                // is 4 + 4 + 4 = 12dp.
                Spacer(Modifier.height(4.dp))
            }

            // Counting the column spacing, the last row ends 4 + 4 + 4 + 12 + 4 = 28dp above the
            // suggestion box.
            Spacer(Modifier.height(12.dp))
            SuggestionBox(suggestionState, onSuggest)
        }
    }
}

/**
 * Box for suggesting a new alert: a short text field and a send button that passes the
 * trimmed text to [onSuggest] and clears the field. The outcome of the last send is shown
 * below the field.
 */
@Composable
private fun SuggestionBox(state: SuggestionState, onSuggest: (String) -> Unit) {
    // The draft is kept with remember, so it lasts only while SuggestionBox stays in composition.
    // Closing the sheet discards any unsent text.
    var text by remember { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(PitwallCard)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            t("alertas.sugerir_alerta"),
            color = RacingAmber,
            fontSize = 12.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.sp,
        )
        Text(
            t("alertas.falta_algum_aviso_que_fazia"),
            color = PitwallGray,
            fontSize = 11.sp,
            lineHeight = 15.sp,
        )
        // The field shows two to four lines but sets no length limit. Longer text scrolls inside
        // the field and is sent in full.
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Ex.: aviso quando alguém na frente comete um erro", color = PitwallDimGray, fontSize = 12.sp) },
            textStyle = TextStyle(color = PitwallWhite, fontSize = 13.sp),
            maxLines = 4,
            minLines = 2,
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = PitwallSurface,
                unfocusedContainerColor = PitwallSurface,
                focusedBorderColor = RacingGreen,
                unfocusedBorderColor = PitwallDivider,
            ),
        )
        // Sent shows a thank-you and Failed shows the message carried by that state. Any other
        // state, Sending included, adds nothing here, because the button label already shows the
        // send in progress.
        when (state) {
            is SuggestionState.Sent -> Text(t("alertas.enviada_obrigado"), color = RacingGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            is SuggestionState.Failed -> Text(state.message, color = RacingRed, fontSize = 12.sp)
            else -> Unit
        }
        // The text is trimmed before sending and the field is cleared at once: "  erro na curva  "
        // is sent as "erro na curva". Blank or whitespace-only input keeps the button disabled,
        // and so does the Sending state, which blocks a second send while one is in flight.
        Button(
            onClick = { onSuggest(text.trim()); text = "" },
            enabled = text.isNotBlank() && state != SuggestionState.Sending,
            modifier = Modifier.fillMaxWidth().height(44.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = RacingGreen,
                contentColor = PitwallBlack,
            ),
        ) {
            // The label follows the state passed in, so it reads A ENVIAR… only while the caller
            // reports Sending.
            Text(
                if (state == SuggestionState.Sending) "A ENVIAR…" else "ENVIAR SUGESTÃO",
                fontWeight = FontWeight.Black,
                fontSize = 12.sp,
                letterSpacing = 1.sp,
            )
        }
    }
}
