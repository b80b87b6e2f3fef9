/*
 * The other design of PitBoardStandings' private pieces (shortcut row, header, passings ticker,
 * follow dialog, voice bar), moved out of PitBoardStandings.kt unchanged. It is left out of the
 * build (app/pom.xml excludes): it needs 23 translation keys no table has, FollowMode.AFC_ONLY /
 * FAVORITE_PILOTS, PitBoardMode.RACE_CATEGORY, telemetry nickname / bestLap and formatPitLapTime.
 * The built design is the one in PitBoardFollowBars, StandingsHeader, StandingRow,
 * CompetitorFollowSheet and PassingsTickerAndLabels.
 */
package com.elbevo.coach.presentation.pitboard

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.elbevo.coach.data.local.FavoritePilotEntity
import com.elbevo.coach.domain.model.CompetitorTelemetry
import com.elbevo.coach.domain.model.RaceSnapshot
import com.elbevo.coach.engine.FollowMode
import com.elbevo.coach.engine.followKey
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.pitwallAmber
import com.elbevo.coach.presentation.theme.pitwallBlack
import com.elbevo.coach.presentation.theme.pitwallBottomBar
import com.elbevo.coach.presentation.theme.pitwallDarkSurface
import com.elbevo.coach.presentation.theme.pitwallDimGray
import com.elbevo.coach.presentation.theme.pitwallGray
import com.elbevo.coach.presentation.theme.pitwallSelectedBorder
import com.elbevo.coach.presentation.theme.pitwallSurface
import com.elbevo.coach.presentation.theme.pitwallWhite
import com.elbevo.coach.presentation.theme.racingGreen

import java.util.Locale

/**
 * Fixed column widths that StandingsHeader uses to line its labels up. COL_VOICE sizes the follow
 * slot: the top header row reserves it only when followOnly, and the lower row always has it.
 */
private val COL_P = 24.dp
private val COL_NUM = 26.dp
private val COL_LAPS = 58.dp
private val COL_GAP = 48.dp
private val COL_LAST = 46.dp
private val COL_VOICE = 30.dp
private val PT = Locale("pt", "PT")

/**
 * A rounded strip with a star and then one tappable chip for each of the first five competitors in
 * list. Later entries are dropped, and an empty list shows only the star. Tapping a chip passes
 * that competitor to onPickMe; this row keeps no selection of its own.
 */
@Composable
private fun FavoritePilotsShortcutRow(
    list: List<CompetitorTelemetry>,
    onPickMe: (CompetitorTelemetry) -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(pitwallDarkSurface, RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 6.dp),
    ) {
        Text(
            "★",
            color = pitwallAmber,
            fontWeight = FontWeight.Black,
            modifier = Modifier.padding(end = 4.dp),
        )
        // The label cuts the nickname to 8 characters before trimming, so "  Ana Maria" becomes "
        // Ana Ma" and then "Ana Ma". If nothing is left, as with an empty or all-space nickname,
        // the car number is shown instead: car 42 gives "#42".
        list.take(5).forEach { c ->
            Text(
                c.nickname.take(8).trim().ifEmpty { "#${c.carNumber}" },
                color = pitwallAmber,
                fontSize = 10.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(pitwallBlack)
                    .clickable { onPickMe(c) }
                    .padding(horizontal = 8.dp, vertical = 5.dp),
            )
        }
    }
}

/**
 * Two stacked header rows whose labels are looked up through t. The top row names the main
 * columns: position, number, pilot (a weight that takes the leftover width), then laps, gap and
 * last lap, right-aligned in fixed widths. The lower row is a smaller caption row with a different
 * column split.
 */
@Composable
private fun StandingsHeader(followOnly: Boolean) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(pitwallGray)
                .padding(horizontal = 8.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(t("pitboard.p"), Modifier.width(COL_P), color = pitwallBlack, fontSize = 11.sp, fontWeight = FontWeight.Black)
            Text(t("pitboard.n"), Modifier.width(COL_NUM), color = pitwallBlack, fontSize = 11.sp, fontWeight = FontWeight.Black)
            Text(t("pitboard.piloto"), Modifier.weight(1f), color = pitwallBlack, fontSize = 11.sp, fontWeight = FontWeight.Black)
            Text(t("pitboard.voltas"), Modifier.width(COL_LAPS), color = pitwallBlack, fontSize = 11.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.End)
            Text(t("pitboard.gap_abrev"), Modifier.width(COL_GAP), color = pitwallBlack, fontSize = 11.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.End)
            Text(t("pitboard.ult_abrev"), Modifier.width(COL_LAST), color = pitwallBlack, fontSize = 11.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.End)
            // Only when followOnly does the top row end with an empty COL_VOICE-wide gap.
            // Otherwise the last-lap label runs to the right padding.
            if (followOnly) Spacer(Modifier.width(COL_VOICE))
        }
        // The lower row starts with a COL_VOICE label even when followOnly is false. Its columns
        // therefore sit shifted against the top row in that case, so any width change here must
        // keep both rows in mind.
        Row(
            Modifier
                .fillMaxWidth()
                .background(pitwallDarkSurface)
                .padding(horizontal = 8.dp, vertical = 3.dp),
        ) {
            Text(
                t("pitboard.seguido"),
                Modifier.width(COL_VOICE),
                color = pitwallGray,
                fontSize = 8.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
            )
            Text(
                t("pitboard.q"),
                Modifier.width(COL_P),
                color = pitwallGray,
                fontSize = 8.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
            )
            // An empty COL_NUM gap keeps the weighted label starting where the pilot label starts
            // in the top row, in the followOnly layout.
            Spacer(Modifier.width(COL_NUM))
            Text(
                t("pitboard.transp_melhor"),
                Modifier.weight(1f),
                color = pitwallGray,
                fontSize = 8.sp,
                fontWeight = FontWeight.Black,
            )
            // One label spans the three right-hand columns: 46 + 48 + 58 = 152 dp. It stays
            // right-aligned so it ends where the laps column of the top row ends.
            Text(t("pitboard.ultimo"), Modifier.width(COL_LAST + COL_GAP + COL_LAPS), color = pitwallGray, fontSize = 8.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.End)
        }
    }
}

/**
 * Shows the passing car numbers as one line with a flag. For example, [7, 12, 3] gives "🏁 #7 · #12
 * · #3", and an empty list leaves only the flag. The row is 20 dp high and can scroll sideways,
 * because maxLines = 1 keeps a long list on one line wider than the screen.
 */
@Composable
private fun PassingsTicker(passings: List<Int>) {
    // The remembered scroll state keeps the user's scroll offset when passings changes and the row
    // recomposes.
    val scroll = rememberScrollState()
    val line = "🏁 " + passings.joinToString(" · ") { "#$it" }
    Row(
        Modifier
            .fillMaxWidth()
            .height(20.dp)
            .background(pitwallDarkSurface)
            .horizontalScroll(scroll)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(line, color = racingGreen, fontSize = 11.sp, fontWeight = FontWeight.Black, maxLines = 1)
    }
}

/**
 * A dialog for one competitor that shows a title, a laps and best-lap line, a row of voice chips
 * and a close button. Each chip only calls its callback and reads isMe and isFollowing as given.
 * The caller owns that state and must pass new values for the chips to change. The dialog closes
 * only through onDismiss.
 */
@Composable
private fun CompetitorFollowSheet(
    competitor: CompetitorTelemetry,
    isMe: Boolean,
    isFollowing: Boolean,
    @Suppress("UNUSED_PARAMETER") leaderLaps: Int,
    onPickMe: () -> Unit,
    onToggleFollow: () -> Unit,
    onModeChange: ((PitBoardMode) -> Unit)?,
    onDismiss: () -> Unit,
) {
    // onDismissRequest runs when the dialog is dismissed from outside its content, for example by
    // a back press. The close button below calls the same onDismiss.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(pitwallBottomBar, RoundedCornerShape(14.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The position prefix appears only for a position above 0. Position 3, car 17 and an
            // empty nickname give "#3 · #17 ?", while position 0 gives "#17 ?".
            Text(
                "${if (competitor.position > 0) "#${competitor.position} · " else ""}#${competitor.carNumber} ${competitor.nickname.ifEmpty { "?" }}",
                color = pitwallWhite,
                fontSize = 15.sp,
                fontWeight = FontWeight.Black,
                maxLines = 2,
            )
            // Completed laps, then " t · ", then the best-lap label and the best lap formatted by
            // formatPitLapTime.
            Text("${competitor.completedLaps} t · ${t("aovivo.melhor")} ${formatPitLapTime(competitor.bestLap)}", color = pitwallGray, fontSize = 10.sp)

            Text(t("pitboard.voz"), color = pitwallGray, fontSize = 8.sp, fontWeight = FontWeight.Black)
            Row(
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(pitwallSurface)
                    .border(1.dp, pitwallSelectedBorder, RoundedCornerShape(8.dp)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A local composable lambda for a segment chip. An active chip swaps the colours
                // to black text on gray, and an inactive chip shows gray text on black.
                val chip = @Composable { label: String, active: Boolean, onTap: () -> Unit ->
                    Text(
                        label,
                        color = if (active) pitwallBlack else pitwallGray,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Black,
                        modifier = Modifier
                            .background(if (active) pitwallGray else pitwallBlack)
                            .clickable { onTap() }
                            .padding(horizontal = 12.dp, vertical = 7.dp),
                    )
                }
                // The follow chip lights up from isFollowing and calls onToggleFollow. The second
                // chip lights up from isMe and calls onPickMe.
                chip("🔊 ${t("pitboard.seguir")}", isFollowing, onToggleFollow)
                chip(t("pitboard.mais_eu"), isMe, onPickMe)
                // The "↩ Base" button appears only when onModeChange is not null, and it always
                // asks for PitBoardMode.RACE_CATEGORY. The weighted Spacer pushes it to the far
                // end of the chip row.
                if (onModeChange != null) {
                    Spacer(Modifier.weight(1f))
                    Text(
                        "↩ Base",
                        color = pitwallBlack,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Black,
                        modifier = Modifier
                            .background(racingGreen)
                            .clickable { onModeChange(PitBoardMode.RACE_CATEGORY) }
                            .padding(horizontal = 12.dp, vertical = 7.dp),
                    )
                }
            }

            Spacer(Modifier.height(2.dp))
            Text(
                t("pitboard.fechar"),
                color = pitwallBlack,
                fontSize = 11.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(pitwallGray)
                    .clickable { onDismiss() }
                    .padding(vertical = 8.dp),
            )
        }
    }
}

/**
 * A bar with three parts: a three-way mode switch, a status text for the current mode and pilot
 * count, and a button that calls onOpenAlerts. It changes no state itself; every tap goes out
 * through the callbacks, and the next follow and followingCount redraw it.
 */
@Composable
private fun VoiceBar(
    follow: FollowUi,
    followingCount: Int,
    onFollowEnabled: (Boolean) -> Unit,
    onFollowMode: (FollowMode) -> Unit,
    onOpenAlerts: () -> Unit,
) {
    // isOn is true for every mode except OFF. Border and background follow it: green tint when on
    // and at least one pilot is followed, amber tint when on with none, and the neutral surface
    // when off. For example, ALL with followingCount 3 gets a green border while its status text
    // is amber.
    val isOn = follow.mode != FollowMode.OFF
    val borderColor = when {
        isOn && followingCount > 0 -> racingGreen.copy(alpha = 0.5f)
        isOn -> pitwallAmber.copy(alpha = 0.5f)
        else -> pitwallSelectedBorder
    }
    val bg = when {
        isOn && followingCount > 0 -> racingGreen.copy(alpha = 0.07f)
        isOn -> pitwallAmber.copy(alpha = 0.06f)
        else -> pitwallSurface
    }

    Row(
        Modifier
            .padding(top = 4.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .border(1.dp, borderColor, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Mode toggle OFF / Seguidos / Todos
        Row(
            Modifier
                .clip(RoundedCornerShape(8.dp))
                .border(1.dp, pitwallSelectedBorder, RoundedCornerShape(8.dp)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val modeBtn = @Composable { label: String, active: Boolean, onTap: () -> Unit ->
                Text(
                    label,
                    color = if (active) pitwallBlack else pitwallGray,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Black,
                    modifier = Modifier
                        .background(if (active) pitwallGray else pitwallBlack)
                        .clickable { onTap() }
                        .padding(horizontal = 7.dp, vertical = 4.dp),
                )
            }
            // OFF is active whenever the mode is OFF. A tap calls only onFollowEnabled(false) and
            // never onFollowMode, so this bar sends no mode change when turning voice off.
            modeBtn("🔕 OFF", !isOn) { onFollowEnabled(false) }
            // The middle button shows the count once it is above 0, for example "🔊 2" followed by
            // the pilots label, and otherwise shows the zero-pilots label. A tap sends
            // onFollowEnabled(true) before onFollowMode(SELECTED), so the enable step comes first.
            // The last button works the same way for ALL.
            modeBtn(if (followingCount > 0) "🔊 $followingCount ${t("pitboard.pilotos")}" else t("pitboard.seguidos_0"), follow.mode == FollowMode.SELECTED) {
                onFollowEnabled(true); onFollowMode(FollowMode.SELECTED)
            }
            modeBtn(t("pitboard.todos"), follow.mode == FollowMode.ALL) {
                onFollowEnabled(true); onFollowMode(FollowMode.ALL)
            }
        }

        Spacer(Modifier.width(6.dp))
        Column(Modifier.weight(1f)) {
            // The status text depends on the mode. SELECTED picks by count: 0 shows a hint to tap
            // a pilot, 1 the singular form, and anything else "Seguindo N pilotos".
            Text(
                when (follow.mode) {
                    FollowMode.OFF -> "🔕 OUT ${t("pitboard.alertas_off")}"
                    FollowMode.ALL -> t("pitboard.voz_todos_pilotos")
                    FollowMode.SELECTED -> when (followingCount) {
                        0 -> "🔊 Sem pilotos seguidos — toca num piloto ↓"
                        1 -> "🔊 Seguindo 1 piloto"
                        else -> "🔊 Seguindo $followingCount pilotos"
                    }
                    FollowMode.AFC_ONLY -> t("pitboard.maelstrom_fixe")
                    FollowMode.FAVORITE_PILOTS -> t("pitboard.sem_modo_seguidos")
                },
                color = when (follow.mode) {
                    // OFF is gray and ALL is always amber. Every other mode is green when
                    // followingCount > 0 and amber otherwise.
                    FollowMode.OFF -> pitwallGray
                    FollowMode.ALL -> pitwallAmber
                    else -> if (followingCount > 0) racingGreen else pitwallAmber
                },
                fontSize = 10.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1,
            )
            // The second caption line is shown in every mode except OFF.
            if (follow.mode != FollowMode.OFF) {
                Text(
                    t("pitboard.gap_piloto_mais_rapido"),
                    color = pitwallDimGray,
                    fontSize = 9.sp,
                    maxLines = 1,
                )
            }
        }

        Spacer(Modifier.width(4.dp))
        // A small black box that calls onOpenAlerts; its amber label reads from
        // t("pitboard.tipos").
        Box(
            Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(pitwallBlack)
                .clickable { onOpenAlerts() }
                .padding(horizontal = 7.dp, vertical = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text("⚙ ${t("pitboard.tipos")}", color = pitwallAmber, fontSize = 9.sp, fontWeight = FontWeight.Black, maxLines = 1)
        }
    }
}
