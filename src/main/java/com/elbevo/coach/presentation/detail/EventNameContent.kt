/*
 * Renders the event's name as a bold Text object for a parameterless composable slot; it stays on
 * one line and ends with an ellipsis when too long.
 */
package com.elbevo.coach.presentation.detail

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.elbevo.coach.data.remote.EventCard

internal class EventNameContent(
    private val event: EventCard,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = event.name,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
