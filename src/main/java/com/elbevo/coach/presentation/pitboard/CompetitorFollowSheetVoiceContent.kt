/*
 * Supplies the row content for the voice-follow toggle, choosing a speaker or muted glyph and a
 * matching label from isFollowed alone.
 */
package com.elbevo.coach.presentation.pitboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class CompetitorFollowSheetVoiceContent(
    private val isFollowed: Boolean
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            text = if (isFollowed) "🔊" else "🔇",
            fontSize = 16.sp
        )
        Spacer(Modifier.width(8.dp))
        // Both labels are literal strings rather than keys passed through t. The bold label
        // changes with the same flag as the glyph above, so the two always agree.
        Text(
            text = if (isFollowed) "Voz: A Seguir este Piloto (Tocar p/ Desligar)" else "Voz: Anunciar Passagens deste Piloto",
            fontWeight = FontWeight.Bold,
            fontSize = 12.sp
        )
    }
}
