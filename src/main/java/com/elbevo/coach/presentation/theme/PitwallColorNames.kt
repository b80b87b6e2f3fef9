/*
 * Read-only top-level getters that give the screens alias names for the theme colours. Each getter
 * re-reads its source colour on every access instead of holding its own value. Several aliases
 * share one source: pitwallSilver and pitwallTextSub both return pitwallGray.
 */
package com.elbevo.coach.presentation.theme

import androidx.compose.ui.graphics.Color

// The names the screens use for the colours of PitwallTheme.kt. A separate file, because
// PitwallBlack and pitwallBlack have the same JVM getter name.
val PitwallBlack: Color get() = pitwallBlack
val PitwallSurface: Color get() = pitwallSurface
val PitwallCard: Color get() = pitwallCard
val PitwallCardElevated: Color get() = pitwallCardElevated
val PitwallDivider: Color get() = pitwallDivider
val PitwallWhite: Color get() = pitwallWhite
val PitwallGray: Color get() = pitwallGray
val PitwallDimGray: Color get() = pitwallDimGray
val RacingGreen: Color get() = racingGreen
val RacingRed: Color get() = racingRed
val RacingAmber: Color get() = racingAmber
val RacingCyan: Color get() = racingCyan
val RacingPurple: Color get() = racingPurple
val StatusLive: Color get() = statusLive
/**
 * The lower-case aliases point at the Racing colours, so changing racingGreen also changes
 * pitwallGreen.
 */
val pitwallGreen: Color get() = racingGreen
val pitwallRed: Color get() = racingRed
val pitwallAmber: Color get() = racingAmber
val pitwallSilver: Color get() = pitwallGray
val pitwallTextSub: Color get() = pitwallGray
val pitwallTextMuted: Color get() = pitwallDimGray
val positionGold: Color get() = PositionGold
val positionSilver: Color get() = PositionSilver
val positionBronze: Color get() = PositionBronze
