/*
 * Shows a run title in bold on a single line, and cuts off text that is too long with an ellipsis
 * instead of wrapping it.
 */
package com.elbevo.coach.presentation.results

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

@Composable
internal fun RunResultTitle(title: String) {
    Text(
        text = title,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
