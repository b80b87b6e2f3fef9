/*
 * Renders a feedback message as a tinted, full-width, clickable card inside a lazy list. The
 * message is fixed when the item is built. A tap only calls clearFeedback on the view model, so
 * the card goes away only when the caller stops emitting this item.
 */
package com.elbevo.coach.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elbevo.coach.presentation.theme.racingGreen

/** Mensagem de feedback; toque limpa. */
internal class AdminFeedbackItem(
    private val viewModel: AdminViewModel,
    private val msg: String,
) {
    /**
     * As an extension on LazyItemScope, this can only be called from inside a lazy list item
     * block.
     */
    @Composable
    fun LazyItemScope.Content() {
        // The whole surface is the click target, so a tap anywhere on the card clears the
        // feedback.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = { viewModel.clearFeedback() }),
            shape = RoundedCornerShape(8.dp),
            color = racingGreen.copy(alpha = 0.2f),
        ) {
            // The message text is solid racingGreen over the same green at 20% alpha.
            Text(
                "✅ $msg",
                modifier = Modifier.padding(12.dp),
                color = racingGreen,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
