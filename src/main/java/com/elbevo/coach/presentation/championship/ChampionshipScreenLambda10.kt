package com.elbevo.coach.presentation.championship

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.elbevo.coach.i18n.t

/**
 * Conteúdo do botão "carregar mais" (OutlinedButton).
 */
val ChampionshipScreenLambda10: @Composable RowScope.() -> Unit = {
    Text(
        text = t("campeonato.carregar_mais"),
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
    )
}
