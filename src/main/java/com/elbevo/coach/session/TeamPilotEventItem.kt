/*
 * Renders the list row at a given index by finding its card, wrapping it in a clickable rounded
 * surface and filling that surface with TeamPilotEventContent.
 */
package com.elbevo.coach.session

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elbevo.coach.data.remote.EventCard
import com.elbevo.coach.presentation.theme.pitwallCardElevated

internal class TeamPilotEventItem(
    private val items: List<EventCard>,
    private val onSelectEvent: (EventCard) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val card = items[index]
        // Keyed on both callback and card, the same click object is kept across recompositions
        // until either one changes.
        val onClick = remember(onSelectEvent, card) { TeamPilotEventClick(onSelectEvent, card) }
        Surface(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
            shape = RoundedCornerShape(8.dp),
            color = pitwallCardElevated,
            content = { TeamPilotEventContent(card)() }
        )
    }
}
