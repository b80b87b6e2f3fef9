package com.elbevo.coach.presentation.theme

import androidx.compose.ui.graphics.Color

/**
 * Paleta semântica de cores do tema.
 */
class PitwallPalette(
    val isDark: Boolean,
    val black: Color,
    val surface: Color,
    val card: Color,
    val cardElevated: Color,
    val divider: Color,
    val green: Color,
    val greenDark: Color,
    val red: Color,
    val amber: Color,
    val purple: Color,
    val cyan: Color,
    val white: Color,
    val gray: Color,
    val dimGray: Color,
    val statusLive: Color,
    val statusAvailable: Color,
    val statusPending: Color,
    val statusInProgress: Color
)
