/*
 * Holds ready-made composable content for the live timing screen: a white back arrow, a bold
 * monospace pit board label, and a close icon labelled with the stop text key.
 */
package com.elbevo.coach.presentation.live

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.pitwallWhite

object ComposableSingletonsLiveTimingScreenKt {
  internal val lambda1: @Composable () -> Unit = { Icon(
              imageVector = Icons.AutoMirrored.Filled.ArrowBack,
              contentDescription = t("campeonato.voltar"),
              tint = pitwallWhite,
          ) }

  /**
   * Declared on RowScope so it can fill a Row-scoped content slot, such as a button's; 1.5 sp
   * letter spacing spreads out the 13 sp label.
   */
  internal val lambda2: @Composable RowScope.() -> Unit = { Text(
              text = t("aovivo.pit_board"),
              fontSize = 13.sp,
              fontFamily = FontFamily.Monospace,
              fontWeight = FontWeight.Bold,
              letterSpacing = 1.5.sp,
          ) }

  /**
   * Also RowScope content; it sets no tint, so it takes the surrounding content color.
   */
  internal val lambda3: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Default.Close, contentDescription = t(
                  "aovivo.parar"
              )
          ) }
}
