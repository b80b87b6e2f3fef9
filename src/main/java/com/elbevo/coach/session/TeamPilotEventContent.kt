/*
 * Draws one event card's text as a padded column with 4dp gaps: the name, then the organizer when
 * there is one, then location and date.
 */
package com.elbevo.coach.session

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.data.remote.EventCard
import com.elbevo.coach.presentation.theme.pitwallGray
import com.elbevo.coach.presentation.theme.pitwallWhite
import com.elbevo.coach.presentation.theme.racingGreen

internal class TeamPilotEventContent(
    private val card: EventCard
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The name may wrap to two lines and ends with an ellipsis past that.
            Text(card.name, color = pitwallWhite, fontSize = 13.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 2)
            // A blank organizer gets no row at all, so the column closes up instead of leaving an
            // empty line.
            if (card.organizer.isNotBlank()) {
                Text(card.organizer, color = racingGreen, fontSize = 11.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            // The location and date text comes from eventLocationAndDate, which is given the whole
            // card.
            Text(eventLocationAndDate(card), color = pitwallGray, fontSize = 11.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
        }
    }
}
