/*
 * Shows a full-screen, centred notice that the app's usage period is over: a flag emoji, a
 * translated red heading, the given message and, when known, the date the app was valid until.
 */
package com.elbevo.coach.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.pitwallBlack
import com.elbevo.coach.presentation.theme.pitwallDimGray
import com.elbevo.coach.presentation.theme.pitwallGray
import com.elbevo.coach.presentation.theme.racingRed

@Composable
fun AppExpiredScreen(message: String, validUntil: String) {
    // padding comes after background, so the black fills the whole screen while only the content
    // is inset by 28dp.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(pitwallBlack)
            .padding(28.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("🏁", fontSize = 46.sp)
            Text(
                t("expiracao.per_odo_terminado"),
                color = racingRed,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 2.sp
            )
            // A blank message, including one made only of spaces, falls back to a fixed Portuguese
            // text that is not passed through t().
            Text(
                message.ifBlank { "Esta versão da aplicação chegou ao fim do período de utilização. Fala com o administrador." },
                color = pitwallGray,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp
            )
            // A blank validUntil drops the date line entirely rather than showing an empty label.
            if (validUntil.isNotBlank()) {
                Text(t("expiracao.valida_ate", validUntil), color = pitwallDimGray, fontSize = 12.sp)
            }
        }
    }
}
