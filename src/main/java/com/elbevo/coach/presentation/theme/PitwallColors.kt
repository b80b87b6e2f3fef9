package com.elbevo.coach.presentation.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Acesso global à paleta activa.
 *
 * [current] é backed por `mutableStateOf` → qualquer leitura dentro de um
 * `@Composable` regista dependência de recomposição: ao trocar o tema, quem
 * lê a paleta recompõe com a NOVA paleta.
 */
object PitwallColors {
    /**
     * Starts on DarkRacingPalette, so anything read before a theme is applied gets the racing
     * colours.
     */
    var current: PitwallPalette by mutableStateOf(DarkRacingPalette)
}
