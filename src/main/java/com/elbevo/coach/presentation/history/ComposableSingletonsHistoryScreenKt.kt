/*
 * Holds ready-made composable icons for the history screen: a back arrow and a share icon tinted
 * racingGreen, each with a translated content description.
 */
package com.elbevo.coach.presentation.history

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.racingGreen

object ComposableSingletonsHistoryScreenKt {
  /**
   * Reuses the campeonato.voltar text key, so this back label matches the other screens' back
   * buttons.
   */
  internal val lambda1: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = t("campeonato.voltar")) }

  internal val lambda2: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Share, contentDescription = t(
          "historico.exportar_pdf"
      ), tint = racingGreen) }
}
