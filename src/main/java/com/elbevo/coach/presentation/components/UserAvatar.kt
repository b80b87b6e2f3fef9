/*
 * Draws a round avatar in racingGreen showing up to two initials taken from the name; imageUrl is
 * accepted but never read, so no image is ever shown.
 */
package com.elbevo.coach.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.presentation.theme.pitwallBlack
import com.elbevo.coach.presentation.theme.racingGreen

/** Avatar redondo com as iniciais do nome; a imagem em [imageUrl] não é descarregada. */
@Composable
fun UserAvatar(imageUrl: String?, name: String, size: Dp = 40.dp) {
    // Splits on single spaces and drops blank pieces, so doubled spaces do no harm. It then keeps
    // the first two words and upper-cases the first letter of each: "ana maria silva" gives "AM",
    // and a blank name gives "".
    val initials = name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }
    Box(Modifier.size(size).clip(CircleShape).background(racingGreen), contentAlignment = Alignment.Center) {
        // Blank initials show "?". The font is 38% of the diameter, so the default 40.dp gives
        // 15.2sp.
        Text(initials.ifBlank { "?" }, color = pitwallBlack, fontWeight = FontWeight.Bold, fontSize = (size.value * 0.38f).sp)
    }
}
