/*
 * Draws the column header row of a standings table and a chip used to pick a display mode.
 * StandingsHeader lays out labels in fixed-width columns around one stretchable column, sending
 * each label through the Hdr overloads, which share a single text style. ModeChip swaps its
 * background and text colour on the selected flag and calls onClick when tapped.
 */
package com.elbevo.coach.presentation.pitboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.PitwallBlack
import com.elbevo.coach.presentation.theme.PitwallDimGray
import com.elbevo.coach.presentation.theme.RacingAmber

/**
 * Fixed widths for every column except the pilot name, which takes the remaining space.
 */
private val COL_P = 24.dp
private val COL_NUM = 26.dp
private val COL_LAPS = 58.dp
private val COL_GAP = 48.dp
private val COL_LAST = 46.dp
private val COL_VOICE = 30.dp

@Composable
internal fun StandingsHeader(
    hasVoice: Boolean,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 8.dp, end = 8.dp, top = 8.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Hdr("P", COL_P)
        Hdr("Nº", COL_NUM)
        // weight(1f) gives this column what is left after the fixed columns and the gaps: on a
        // 360dp row, 360 − 16 padding − 232 fixed widths − 24 for six 4dp gaps leaves 88dp.
        Hdr(t("pitboard.tabela_coluna_piloto"), Modifier.weight(1f))
        Hdr(t("pitboard.voltas"), COL_LAPS, TextAlign.End)
        Hdr("GAP", COL_GAP, TextAlign.End)
        Hdr(t("pitboard.ultima"), COL_LAST, TextAlign.End)
        // The Spacer takes the same width as the voice label, so the pilot column is the same
        // width whether or not hasVoice is set.
        if (hasVoice) Hdr("🔊", COL_VOICE, TextAlign.Center) else Spacer(Modifier.width(COL_VOICE))
    }
}

/**
 * Turns a Dp width into a width modifier; the Modifier overload exists so the pilot column can
 * pass weight instead.
 */
@Composable
private fun Hdr(text: String, width: Dp, align: TextAlign = TextAlign.Start) =
    Hdr(text, Modifier.width(width), align)

@Composable
private fun Hdr(text: String, modifier: Modifier, align: TextAlign = TextAlign.Start) {
    // maxLines = 1 stops a long translated label from wrapping inside its column.
    Text(
        text = text,
        modifier = modifier,
        color = PitwallDimGray,
        fontSize = 8.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.8.sp,
        textAlign = align,
        maxLines = 1,
    )
}

// ── Modo de exibição: chip segmentado ──────────────────────────────────────

@Composable
internal fun ModeChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Modifier order matters here: clip comes before background so the fill has rounded corners,
    // and clickable comes before padding so taps on the padding also count.
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (selected) RacingAmber else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 7.dp, vertical = 5.dp),
        color = if (selected) PitwallBlack else PitwallDimGray,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.5.sp,
    )
}
