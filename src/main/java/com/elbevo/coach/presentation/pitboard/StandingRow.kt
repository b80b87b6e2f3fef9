/*
 * Draws one row of a live race standings table: a 36dp rounded card whose background colour
 * depends on whether the competitor has finished, is highlighted or is marked amber. Behind the
 * content it can layer a lap-progress bar and a green flash. In front sit fixed-width columns for
 * position, trend arrow, car number, name, laps with total time, gap, last lap and an optional
 * sound toggle. Two values are remembered across recompositions: a flash animation started when
 * the lap count grows, and a display name that is shortened once text layout reports overflow. A
 * tap or long-press calls onSelect and then onDetails.
 */
package com.elbevo.coach.presentation.pitboard

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.domain.model.CompetitorTelemetry
import com.elbevo.coach.domain.model.LineState
import com.elbevo.coach.presentation.theme.PitwallColors
import com.elbevo.coach.presentation.theme.pitwallCard
import com.elbevo.coach.presentation.theme.pitwallDimGray
import com.elbevo.coach.presentation.theme.pitwallGray
import com.elbevo.coach.presentation.theme.pitwallWhite
import com.elbevo.coach.presentation.theme.racingAmber
import com.elbevo.coach.presentation.theme.racingGreen
import com.elbevo.coach.presentation.theme.racingRed
import java.util.Locale

/**
 * Fixed widths put each column at the same horizontal offset in every row, so stacked rows line up
 * as a table.
 */
private val COL_P = 24.dp
private val COL_NUM = 26.dp
private val COL_LAPS = 58.dp
private val COL_GAP = 48.dp
private val COL_LAST = 46.dp
private val COL_VOICE = 30.dp

/**
 * With this locale String.format uses a comma as the decimal separator, so a gap of 2.3 seconds is
 * shown as "+2,30".
 */
private val PT = Locale("pt", "PT")

// ═══════════════════════════════════════ STANDINGS ═══════════════════════════════════════

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun StandingRow(
    telemetry: CompetitorTelemetry,
    highlighted: Boolean,
    soundOn: Boolean,
    isAmber: Boolean,
    showVoiceToggle: Boolean,
    leaderLaps: Int,
    onVoice: () -> Unit,
    onSelect: () -> Unit,
    onDetails: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val missedOrLost = telemetry.state == LineState.MISSED || telemetry.state == LineState.LOST
    val finished = telemetry.state == LineState.FINISHED
    val dark = PitwallColors.current.isDark
    // The order of the branches sets precedence: a finished row stays neutral even when it is also
    // highlighted or amber, and highlighted wins over amber.
    val bg = when {
        finished -> if (dark) Color(0xFF15181A) else Color(0xFFEDEFF1)
        highlighted -> if (dark) Color(0xFF0A2A18) else Color(0xFFDDF5E6)
        isAmber -> if (dark) Color(0xFF221E10) else Color(0xFFFFFBEA)
        else -> pitwallCard
    }

    // This is zero or negative when the competitor is on the leader's lap count. For example,
    // leader 12 and this row 10 gives 2, which is shown as "+2L".
    val lapsBehind = leaderLaps - telemetry.completedLaps
    // Rows at position 1 or with no position (0 or below) show a dash. A deficit of one lap or
    // more shows laps. Otherwise the gap in seconds is shown, and a null or non-positive gap falls
    // back to the dash.
    val gapText =
        if (telemetry.position <= 0 || telemetry.position == 1) "—"
        else if (lapsBehind >= 1) "+${lapsBehind}L"
        else {
            val g = telemetry.gapToFirstSec ?: 0.0
            if (g > 0) String.format(PT, "+%.2f", g) else "—"
        }

    // The flash value sets the alpha of the green overlay. A seenLaps value of -1 means no lap
    // count has been recorded yet.
    val flash = remember { Animatable(0f) }
    val seenLaps = remember { mutableStateOf(-1) }
    // The effect re-runs each time completedLaps changes. The first run only records the count
    // because prev is still -1, so a row does not flash when it first appears. For example, going
    // from 5 to 6 laps snaps the overlay to full and fades it over 1400 ms. A drop in laps, or a
    // finished competitor, does not flash.
    LaunchedEffect(telemetry.completedLaps) {
        val prev = seenLaps.value
        seenLaps.value = telemetry.completedLaps
        if (prev >= 0 && telemetry.completedLaps > prev && telemetry.state != LineState.FINISHED) {
            flash.snapTo(1f); flash.animateTo(0f, tween(1400))
        }
    }

    // Keyed on pilotName, so a new name resets this to the full uppercase form. The onTextLayout
    // callback below may later swap in the abbreviated form.
    var compactName by remember(telemetry.pilotName) { mutableStateOf(telemetry.pilotName.uppercase()) }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(bg)
            .combinedClickable(onClick = { onSelect(); onDetails() }, onLongClick = { onSelect(); onDetails() })
            .height(36.dp),
    ) {
        // Progress is read as a percentage. For example, 40 fills 40% of the width, and values
        // outside 1..100 draw no bar.
        if (telemetry.progress in 1..100) {
            Box(modifier = Modifier.fillMaxWidth(telemetry.progress / 100f).fillMaxHeight()
                .background(racingGreen.copy(alpha = if (highlighted) 0.16f else 0.07f)))
        }
        // The overlay exists only while the animation is above zero, and its alpha peaks at 0.3.
        if (flash.value > 0f) {
            Box(modifier = Modifier.fillMaxSize().background(racingGreen.copy(alpha = flash.value * 0.3f)))
        }

        Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
            // The left accent stripe uses its own precedence: missed or lost shows red first, then
            // highlighted, then amber.
            Box(modifier = Modifier.width(3.dp).fillMaxHeight().background(
                when { missedOrLost -> racingRed; highlighted -> racingGreen; isAmber -> racingAmber; else -> Color.Transparent }
            ))

            Row(modifier = Modifier.padding(start = 5.dp, end = 4.dp).weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Mono(if (telemetry.position > 0) "${telemetry.position}" else "-", COL_P, pitwallWhite, 13.sp, FontWeight.Black)

                // With an improvement of zero the text is empty, so the red colour it gets in that
                // case never shows.
                Text(
                    text = when { telemetry.positionImprovement > 0 -> "▲"; telemetry.positionImprovement < 0 -> "▼"; else -> "" },
                    modifier = Modifier.width(10.dp),
                    color = if (telemetry.positionImprovement > 0) racingGreen else racingRed,
                    fontSize = 9.sp, fontWeight = FontWeight.Black
                )

                // A car number of zero or below leaves the cell blank but keeps its width.
                Mono(if (telemetry.carNumber > 0) "${telemetry.carNumber}" else "", COL_NUM, racingAmber, 11.sp, FontWeight.Bold)

                // Nome (abrevia para "I. APELIDO" se não couber). Se terminou, prefixa a bandeirada.
                if (finished) Text("🏁", fontSize = 11.sp, modifier = Modifier.padding(end = 2.dp))
                Text(
                    text = compactName,
                    color = if (finished) pitwallGray else if (isAmber) racingAmber else pitwallWhite,
                    fontSize = 11.sp,
                    fontWeight = if (highlighted || isAmber) FontWeight.Bold else FontWeight.Medium,
                    modifier = Modifier.weight(1f),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    onTextLayout = { r ->
                        if (r.hasVisualOverflow && compactName == telemetry.pilotName.uppercase()) {
                            // The name is only shortened while the full name is showing, so it is
                            // abbreviated at most once per name. For example, "ana maria silva"
                            // becomes "A. SILVA". A single-word name stays as it is and is cut off
                            // with an ellipsis.
                            val p = telemetry.pilotName.trim().split(' ').filter { it.isNotBlank() }
                            if (p.size > 1) compactName = ("${p.first().first()}. ${p.last()}").uppercase()
                        }
                    }
                )
            }

            // Laps completed sit above the total time, and both use a monospace font so digits
            // line up between rows.
            Column(modifier = Modifier.width(COL_LAPS), horizontalAlignment = Alignment.End) {
                Text("${telemetry.completedLaps}L", color = pitwallGray, fontSize = 9.sp, fontFamily = FontFamily.Monospace, lineHeight = 10.sp)
                Text(fmtTotalShort(telemetry.absoluteSec), color = pitwallWhite, fontSize = 10.sp, fontFamily = FontFamily.Monospace, lineHeight = 11.sp)
            }
            Mono(gapText, COL_GAP, pitwallGray, 10.sp, align = TextAlign.End)
            // The last lap time is red for missed or lost competitors, grey once finished, and
            // white otherwise.
            Mono(fmtLap(telemetry.lastLapSec), COL_LAST, if (missedOrLost) racingRed else if (finished) pitwallGray else pitwallWhite, 11.sp, FontWeight.Bold, align = TextAlign.End)

            // When showVoiceToggle is false this column is left out entirely, and the name
            // column's weight takes up the freed space.
            if (showVoiceToggle) {
                Box(modifier = Modifier.width(COL_VOICE).fillMaxHeight().clickable(onClick = onVoice), contentAlignment = Alignment.Center) {
                    val s = if (soundOn) "🔊" else "🔇"
                    Text(s, color = if (soundOn) racingAmber else pitwallDimGray, fontSize = 13.sp)
                }
            }
        }
    }
}
