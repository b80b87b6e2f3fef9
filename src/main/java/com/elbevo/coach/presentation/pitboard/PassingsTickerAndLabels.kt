/*
 * Shared pit-board helpers: Compose pieces for a row of passing numbers and fixed-width monospace
 * cells, text formatters for lap and total times, and a matcher that finds which saved favorite
 * pilots are racing. The formatters share the PT locale, so decimals print with a comma. Favorites
 * are matched to live competitors by transponder first and by name only when a transponder is
 * missing.
 */
package com.elbevo.coach.presentation.pitboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.data.local.FavoritePilotEntity
import com.elbevo.coach.data.remote.ElbeVoParsers
import com.elbevo.coach.domain.model.CompetitorTelemetry
import com.elbevo.coach.engine.followKey
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.pitwallBlack
import com.elbevo.coach.presentation.theme.pitwallCard
import com.elbevo.coach.presentation.theme.pitwallDimGray
import com.elbevo.coach.presentation.theme.pitwallGray
import com.elbevo.coach.presentation.theme.racingGreen
import java.util.Locale

/**
 * Used by both formatters, so 61.237 prints as "61,24" rather than "61.24".
 */
private val PT = Locale("pt", "PT")

@Composable
internal fun PassingsTicker(
    passings: List<Int>
) {
    // Values are drawn in list order and index 0 gets the highlight, so the caller must put the
    // newest passing first. An empty list shows only the label.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(pitwallCard)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            t("pitboard.passagens"),
            color = pitwallDimGray,
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp
        )
        // The most recent passing is highlighted.
        passings.forEachIndexed { i, interval ->
            Text(
                text = interval.toString(),
                color = if (i == 0) pitwallBlack else pitwallGray,
                fontSize = 11.sp,
                fontWeight = FontWeight.Black,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(if (i == 0) racingGreen else Color.Transparent)
                    .padding(horizontal = 5.dp, vertical = 1.dp)
            )
        }
    }
}

/**
 * A fixed width and a monospace font let cells in stacked rows line up as columns. maxLines = 1
 * keeps each row one line tall.
 */
@Composable
internal fun Mono(
    text: String,
    width: Dp,
    color: Color,
    fontSize: TextUnit,
    weight: FontWeight = FontWeight.Medium,
    align: TextAlign = TextAlign.Start
) {
    Text(
        text,
        modifier = Modifier.width(width),
        color = color,
        fontSize = fontSize,
        fontWeight = weight,
        fontFamily = FontFamily.Monospace,
        textAlign = align,
        maxLines = 1
    )
}

/**
 * Zero or negative means no time and shows a dash. For example, 61.237 becomes "61,24".
 */
internal fun fmtLap(sec: Double): String =
    if (sec <= 0.0) "—" else String.format(PT, "%.2f", sec)

/**
 * Result order follows the favorites list, and favorites with no matching competitor are dropped.
 * For each favorite only the first matching competitor is taken. distinctBy removes a competitor
 * matched by two favorites and keeps the earlier one.
 */
internal fun favoriteCompetitorsInRace(
    favorites: List<FavoritePilotEntity>,
    competitors: List<CompetitorTelemetry>
): List<CompetitorTelemetry> {
    if (favorites.isEmpty() || competitors.isEmpty()) return emptyList()
    return favorites.mapNotNull { fav ->
        competitors.firstOrNull { it.matchesFavorite(fav) }
    }.distinctBy { it.followKey() }
}

// A transponder match wins; otherwise fall back to matching the pilot name tokens.
private fun CompetitorTelemetry.matchesFavorite(favorite: FavoritePilotEntity): Boolean {
    val favTp = favorite.transponder.trim()
    val compTp = transponder.trim()
    // When both transponders are present, they alone decide the result. A mismatch returns false
    // even if the names would match.
    if (favTp.isNotBlank() && compTp.isNotBlank()) return favTp == compTp
    val favName = favorite.name.trim()
    val compName = pilotName.trim()
    // A blank name on either side never matches.
    return favName.isNotBlank() && compName.isNotBlank() &&
        ElbeVoParsers.matchesTokens(compName, favName)
}

/**
 * A car number of 0 or below counts as none. Car 7 with pilot name P gives "#7 P".
 */
internal fun favoriteLabel(competitor: CompetitorTelemetry): String =
    if (competitor.carNumber > 0) "#${competitor.carNumber} ${competitor.pilotName}"
    else competitor.pilotName

internal fun fmtTotalShort(sec: Double): String {
    if (sec <= 0.0) return "—"
    // Rounding to tenths before the split lets a carry reach the minutes: 119.96 becomes 120.0,
    // giving "2:00,0" instead of "1:60,0".
    val rounded = Math.round(sec * 10.0) / 10.0
    val min = (rounded / 60.0).toInt()
    val r = rounded - min * 60.0
    // The %04.1f format pads seconds to two digits, so 65.3 becomes "1:05,3".
    return String.format(PT, "%d:%04.1f", min, r)
}
