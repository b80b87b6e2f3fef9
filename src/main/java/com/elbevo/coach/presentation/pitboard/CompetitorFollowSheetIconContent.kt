/*
 * Supplies the leading row content that pairs an icon with a pilot label for a competitor sheet.
 * It draws a 20 dp dashboard icon with no content description, an 8 dp gap, then a localized
 * label. The receiver scope is accepted but not used.
 */
package com.elbevo.coach.presentation.pitboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.domain.model.CompetitorTelemetry
import com.elbevo.coach.i18n.t

private class CompetitorFollowSheetIconContent(
    private val competitor: CompetitorTelemetry
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Icon(
            imageVector = Icons.Default.Dashboard,
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
        Spacer(Modifier.width(8.dp))
        // The key is resolved through t with the pilot name upper-cased as its argument. The label
        // is clipped to one line with an ellipsis, so long names cannot wrap the row.
        Text(
            text = t("pitboard.abrir_pit_board_piloto", competitor.pilotName.uppercase()),
            fontWeight = FontWeight.Black,
            fontSize = 13.sp,
            letterSpacing = 0.5.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
