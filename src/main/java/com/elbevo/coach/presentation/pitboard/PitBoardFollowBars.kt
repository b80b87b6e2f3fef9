/*
 * Draws two card-style pit board bars in Jetpack Compose: a row of tappable shortcuts for
 * favourite pilots on track, and a voice bar that shows and changes the follow mode. Both hold no
 * state of their own. Everything shown comes from parameters, and every tap goes out through a
 * callback, so the caller owns the state and must pass new values for the bars to change. The
 * voice bar works out its on/off state, subtitle and colour from ui.mode, the followed pilot list
 * and the count of selected pilots in the current session.
 */
package com.elbevo.coach.presentation.pitboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.domain.model.CompetitorTelemetry
import com.elbevo.coach.engine.FollowMode
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.pitwallBlack
import com.elbevo.coach.presentation.theme.pitwallCard
import com.elbevo.coach.presentation.theme.pitwallDimGray
import com.elbevo.coach.presentation.theme.pitwallWhite
import com.elbevo.coach.presentation.theme.racingAmber
import com.elbevo.coach.presentation.theme.racingGreen

/** Atalhos para os primeiros quatro pilotos favoritos em pista. */
@Composable
internal fun FavoritePilotsShortcutRow(
    pilots: List<CompetitorTelemetry>,
    onPilotClick: (CompetitorTelemetry) -> Unit,
) {
    androidx.compose.foundation.layout.Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
            .clip(RoundedCornerShape(10.dp)).background(pitwallCard)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            t("pitboard.favoritos_em_pista"),
            color = racingAmber,
            fontSize = 9.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 0.7.sp,
            maxLines = 1,
        )
        // At most four chips are shown, so a fifth favourite is dropped; an empty list leaves only
        // the amber label. weight(1f, fill = false) lets chips share the row without stretching,
        // and long labels end in an ellipsis.
        pilots.take(4).forEach { c ->
            Text(
                favoriteLabel(c),
                modifier = Modifier.weight(1f, fill = false).clip(RoundedCornerShape(7.dp))
                    .background(racingGreen).clickable { onPilotClick(c) }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                color = pitwallBlack,
                fontSize = 10.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Barra de voz com toggle + modo (Todos / Escolhidos). */
@Composable internal fun VoiceBar(
    ui: FollowUi,
    selectedInTrackCount: Int,
    onToggle: (Boolean) -> Unit,
    onMode: (FollowMode) -> Unit,
    onPick: () -> Unit,
) {
    // Any mode other than OFF counts as on; this one flag drives the subtitle, the chips and the
    // switch.
    val on = ui.mode != FollowMode.OFF
    androidx.compose.foundation.layout.Row(
        Modifier.fillMaxWidth().padding(top = 8.dp).clip(RoundedCornerShape(10.dp))
            .background(pitwallCard).padding(start = 12.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("🔊", fontSize = 14.sp)
        Spacer(Modifier.width(6.dp))
        Column(Modifier.weight(1f)) {
            Text(t("pitboard.voz_pilotos_seguir"), color = pitwallWhite, fontSize = 11.sp,
                fontWeight = FontWeight.Black, letterSpacing = 1.sp)
            // Branches are checked in order, so ALL wins over the counts. The total is raised to
            // at least the in-track count, e.g. 3 in track with 2 followed reads "3 em pista, de 3
            // que segues". Zero in track splits on whether anyone is followed at all.
            Text(if (!on) "desligada"
                 else if (ui.mode == FollowMode.ALL) "todos os pilotos"
                 else if (selectedInTrackCount == 0 && ui.pilots.isNotEmpty()) "nenhum dos pilotos que segues está nesta manga"
                 else if (selectedInTrackCount == 0) "não segues ninguém — toca no 🔊 de um piloto"
                 else "$selectedInTrackCount em pista, de ${ui.pilots.size.coerceAtLeast(selectedInTrackCount)} que segues",
                color = if (!on) pitwallDimGray
                        else if (ui.mode == FollowMode.SELECTED && selectedInTrackCount == 0) racingAmber
                        else racingGreen, fontSize = 10.sp)
        }
        // The mode chips appear only while voice is on, so OFF cannot be picked here; it is
        // reached through the switch.
        if (on) {
            ModeChip("TODOS", ui.mode == FollowMode.ALL) { onMode(FollowMode.ALL) }
            Spacer(Modifier.width(4.dp))
            ModeChip("ESCOLHIDOS", ui.mode == FollowMode.SELECTED) { onMode(FollowMode.SELECTED) }
        }
        // The checked state is read back from ui.mode, so flipping the switch only calls onToggle;
        // it stays put until the caller supplies an updated mode.
        Switch(
            checked = on, onCheckedChange = onToggle,
            modifier = Modifier.padding(start = 4.dp),
            colors = SwitchDefaults.colors(
                checkedThumbColor = pitwallBlack,
                checkedTrackColor = racingGreen,
                uncheckedThumbColor = pitwallDimGray,
            ),
        )
    }
}
