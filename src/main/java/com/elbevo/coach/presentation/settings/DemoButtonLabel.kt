package com.elbevo.coach.presentation.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.elbevo.coach.i18n.t

/**
 * Rótulo do botão da corrida simulada (demo) do intercom: "parar" se a demo estiver ativa,
 * "iniciar" caso contrário.
 */
@Composable
internal fun RowScope.DemoButtonLabel(
    demoActive: Boolean,
) {
    // Only the translation key depends on demoActive. Each recomposition picks the key again and
    // passes it through t, so the label follows the current demo state.
    val key =
        if (demoActive) {
            "intercom.parar_corrida_simulada"
        } else {
            "intercom.iniciar_corrida_simulada_demo"
        }
    Text(
        t(key),
        fontSize = 12.sp,
        fontWeight = FontWeight.Black,
    )
}
