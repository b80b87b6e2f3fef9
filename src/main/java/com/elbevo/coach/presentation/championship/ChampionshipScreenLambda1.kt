package com.elbevo.coach.presentation.championship

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.elbevo.coach.i18n.t

/**
 * Ícone de voltar.
 * Icons.AutoMirrored.Filled.ArrowBack respeita o layout direction.
 */
val ChampionshipScreenLambda1: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, t("campeonato.voltar"))
}
