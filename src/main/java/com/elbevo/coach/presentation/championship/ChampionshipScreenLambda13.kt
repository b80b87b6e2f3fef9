package com.elbevo.coach.presentation.championship

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.racingAmber

// ─── Grade de eventos do campeonato ───────────────────────────

val ChampionshipScreenLambda13: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = t("campeonato.provas"),
        modifier = Modifier.padding(vertical = 4.dp),
        color = racingAmber,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.5.sp,
    )
}
