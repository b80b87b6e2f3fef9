/*
 * Shows the current session message from the UI state as bold text, coloured for success or
 * failure; nothing is drawn while the message is null.
 */
package com.elbevo.coach.session

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.elbevo.coach.presentation.theme.racingGreen
import com.elbevo.coach.presentation.theme.racingRed

@Composable
fun LazyItemScope.RaceSessionMessageItem(state: State<RaceSessionUiState>) {
    val uiState = state.value
    uiState.message?.let { message ->
        val success = message.startsWith("✅") || message.contains("iniciada")
        Text(
            message.removePrefix("✅ "),
            color = if (success) racingGreen else racingRed,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
