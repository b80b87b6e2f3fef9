/*
 * Defines seven colour palettes, the Material colour scheme and typography built from them, and
 * `PitwallTheme`, which picks one palette per composition. `PitwallTheme` resolves a `ThemeMode`
 * to a palette and writes it to the shared `PitwallColors.current`. It then passes the same
 * palette through `colorScheme` and `pitwallTypography` into `MaterialTheme`. The top-level colour
 * getters and `PitwallTypography` read `PitwallColors.current` each time they are accessed, so
 * they reflect whichever palette `PitwallTheme` stored last. Content should therefore read them
 * inside or after a `PitwallTheme` composition.
 */
package com.elbevo.coach.presentation.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Default dark racing palette — green accent. */
val DarkRacingPalette = PitwallPalette(
    isDark = true,
    black = Color(0xFF000000),
    surface = Color(0xFF0A120D),
    card = Color(0xFF111E16),
    cardElevated = Color(0xFF192C20),
    divider = Color(0xFF234430),
    green = Color(0xFF00E676),
    greenDark = Color(0xFF00A853),
    red = Color(0xFFFF5252),
    amber = Color(0xFFFFD600),
    purple = Color(0xFFD500F9),
    cyan = Color(0xFF18FFFF),
    white = Color(0xFFFFFFFF),
    gray = Color(0xFFE2E8F0),
    dimGray = Color(0xFF94A3B8),
    statusLive = Color(0xFFFF1744),
    statusAvailable = Color(0xFF00E676),
    statusPending = Color(0xFF94A3B8),
    statusInProgress = Color(0xFFFFD600)
)

/** Cyan accent dark palette. */
val DarkCyanPalette = PitwallPalette(
    isDark = true,
    black = Color(0xFF030712),
    surface = Color(0xFF0B1528),
    card = Color(0xFF112240),
    cardElevated = Color(0xFF1D3557),
    divider = Color(0xFF254B7A),
    green = Color(0xFF00F0FF),
    greenDark = Color(0xFF0096C7),
    red = Color(0xFFFF3D00),
    amber = Color(0xFFFFB703),
    purple = Color(0xFF7C4DFF),
    cyan = Color(0xFF48CAE4),
    white = Color(0xFFFFFFFF),
    gray = Color(0xFFE2E8F0),
    dimGray = Color(0xFF94A3B8),
    statusLive = Color(0xFFFF3D00),
    statusAvailable = Color(0xFF00F0FF),
    statusPending = Color(0xFF94A3B8),
    statusInProgress = Color(0xFFFFB703)
)

/** Amber accent dark palette. */
val DarkAmberPalette = PitwallPalette(
    isDark = true,
    black = Color(0xFF000000),
    surface = Color(0xFF140F02),
    card = Color(0xFF1F1804),
    cardElevated = Color(0xFF2E2406),
    divider = Color(0xFF4D3D0A),
    green = Color(0xFFFFD600),
    greenDark = Color(0xFFB29500),
    red = Color(0xFFFF334B),
    amber = Color(0xFFFFEA00),
    purple = Color(0xFFF59E0B),
    cyan = Color(0xFFFFE066),
    white = Color(0xFFFFFFFF),
    gray = Color(0xFFFEF08A),
    dimGray = Color(0xFFCA8A04),
    statusLive = Color(0xFFFF334B),
    statusAvailable = Color(0xFFFFD600),
    statusPending = Color(0xFFCA8A04),
    statusInProgress = Color(0xFFFFEA00)
)

/** Orange accent dark palette. */
val DarkOrangePalette = PitwallPalette(
    isDark = true,
    black = Color(0xFF000000),
    surface = Color(0xFF140A02),
    card = Color(0xFF1F1104),
    cardElevated = Color(0xFF2E1906),
    divider = Color(0xFF4D290A),
    green = Color(0xFFFF6B00),
    greenDark = Color(0xFFC2410C),
    red = Color(0xFFEF4444),
    amber = Color(0xFFFBBF24),
    purple = Color(0xFFD97706),
    cyan = Color(0xFFFF9E40),
    white = Color(0xFFFFFFFF),
    gray = Color(0xFFFED7AA),
    dimGray = Color(0xFFFB923C),
    statusLive = Color(0xFFEF4444),
    statusAvailable = Color(0xFFFF6B00),
    statusPending = Color(0xFFFB923C),
    statusInProgress = Color(0xFFFBBF24)
)

/** Magenta accent dark palette. */
val DarkMagentaPalette = PitwallPalette(
    isDark = true,
    black = Color(0xFF080205),
    surface = Color(0xFF14050D),
    card = Color(0xFF1F0814),
    cardElevated = Color(0xFF2E0D1E),
    divider = Color(0xFF4D1532),
    green = Color(0xFFFF2A6D),
    greenDark = Color(0xFFBE123C),
    red = Color(0xFFE11D48),
    amber = Color(0xFFF43F5E),
    purple = Color(0xFFA21CAF),
    cyan = Color(0xFFFB7185),
    white = Color(0xFFFFFFFF),
    gray = Color(0xFFFECDD3),
    dimGray = Color(0xFFF43F5E),
    statusLive = Color(0xFFE11D48),
    statusAvailable = Color(0xFFFF2A6D),
    statusPending = Color(0xFFF43F5E),
    statusInProgress = Color(0xFFFB7185)
)

/** Purple accent dark palette. */
val DarkPurplePalette = PitwallPalette(
    isDark = true,
    black = Color(0xFF06020D),
    surface = Color(0xFF0F051F),
    card = Color(0xFF190933),
    cardElevated = Color(0xFF260E4D),
    divider = Color(0xFF3D177B),
    green = Color(0xFFA855F7),
    greenDark = Color(0xFF7E22CE),
    red = Color(0xFFF43F5E),
    amber = Color(0xFFC084FC),
    purple = Color(0xFF9333EA),
    cyan = Color(0xFFE9D5FF),
    white = Color(0xFFFFFFFF),
    gray = Color(0xFFF3E8FF),
    dimGray = Color(0xFFC084FC),
    statusLive = Color(0xFFF43F5E),
    statusAvailable = Color(0xFFA855F7),
    statusPending = Color(0xFFC084FC),
    statusInProgress = Color(0xFFE9D5FF)
)

/** High contrast light palette. */
val HighContrastLightPalette = PitwallPalette(
    isDark = false,
    // Brand: light mode surfaces
    black = Color(0xFFF8FAFC),
    surface = Color(0xFFFFFFFF),
    card = Color(0xFFFFFFFF),
    cardElevated = Color(0xFFF1F5F9),
    divider = Color(0xFFCBD5E1),
    // Accent
    green = Color(0xFF047857),
    greenDark = Color(0xFF064E3B),
    red = Color(0xFFDC2626),
    amber = Color(0xFFB45309),
    purple = Color(0xFF7E22CE),
    cyan = Color(0xFF0369A1),
    // Neutrals
    white = Color(0xFF0F172A),
    gray = Color(0xFF334155),
    dimGray = Color(0xFF64748B),
    // Status colours
    statusLive = Color(0xFFDC2626),
    statusAvailable = Color(0xFF047857),
    statusPending = Color(0xFF64748B),
    statusInProgress = Color(0xFFB45309)
)

// Palette name aliases
val DarkPalette = DarkRacingPalette
/**
 * Aliases are the same palette instances, not copies. `LightPalette` is the palette that `SYSTEM`
 * mode picks when the system is not dark.
 */
val LightPalette = HighContrastLightPalette
/**
 * `ThemeMode` has no branch of its own for this name, so selecting amber goes through
 * `DARK_AMBER`.
 */
val HighContrastDarkPalette = DarkAmberPalette

/**
 * Theme-aware accessors. These resolve from the palette most recently
 * selected by [PitwallTheme] and stored in [PitwallColors.current].
 */

val pitwallBlack: Color get() = PitwallColors.current.black

/**
 * Feeds the Material `surface` role in both the dark and light schemes.
 */
val pitwallSurface: Color get() = PitwallColors.current.surface

/**
 * In the dark scheme `card` also fills `surfaceVariant`. The light scheme uses `cardElevated` for
 * that role, so light variants sit one step darker than plain cards.
 */
val pitwallCard: Color get() = PitwallColors.current.card

/**
 * Backs both `surfaceContainerHigh` and `surfaceContainerHighest`, so Material treats those two
 * levels as one colour.
 */
val pitwallCardElevated: Color get() = PitwallColors.current.cardElevated

/**
 * Mapped to `outlineVariant`, the thinner Material separator.
 */
val pitwallDivider: Color get() = PitwallColors.current.divider

/**
 * The `green` slot is the palette's accent rather than a fixed hue, and `colorScheme` uses it as
 * `primary` in both branches. In the cyan palette, for example, this returns the cyan accent.
 */
val racingGreen: Color get() = PitwallColors.current.green

/**
 * Only the light scheme uses `greenDark`, as `onPrimaryContainer`. The dark scheme puts `green`
 * there instead.
 */
val racingGreenDark: Color get() = PitwallColors.current.greenDark

/**
 * Also becomes the Material `error` colour, always paired with white `onError`.
 */
val racingRed: Color get() = PitwallColors.current.red

/**
 * Becomes Material `secondary`. In the dark scheme it is also `onSecondaryContainer` over a fixed
 * dark container.
 */
val racingAmber: Color get() = PitwallColors.current.amber

/**
 * `colorScheme` and `pitwallTypography` do not map `purple` to any role, so it reaches the UI only
 * through this getter.
 */
val racingPurple: Color get() = PitwallColors.current.purple

/**
 * Becomes Material `tertiary`, with black `onTertiary` in dark palettes and white in the light
 * one.
 */
val racingCyan: Color get() = PitwallColors.current.cyan

/** Legibility inverse of [racingGreen]. */
val onRacingGreen: Color get() = Color(if (PitwallColors.current.isDark) 0xFF000000 else 0xFFFFFFFF)

/** Legibility inverse of [racingAmber]. */
val onRacingAmber: Color get() = Color(0xFF000000)

/** Legibility inverse of [racingCyan]. */
val onRacingCyan: Color get() = Color(0xFF000000)

/** Legibility inverse of [racingRed]. */
val onRacingRed: Color get() = Color(0xFFFFFFFF)

/**
 * `white` is the foreground role, not a literal colour. The light palette stores a dark value
 * here, and it feeds `onBackground`, `onSurface` and most headline and body text.
 */
val pitwallWhite: Color get() = PitwallColors.current.white

/**
 * Used as `onSurfaceVariant` and as the text colour of `titleSmall` and `bodyMedium`.
 */
val pitwallGray: Color get() = PitwallColors.current.gray

/**
 * Used as the Material `outline` and the `bodySmall` text colour.
 */
val pitwallDimGray: Color get() = PitwallColors.current.dimGray

/**
 * In the racing palette this differs from `red`. In the other six palettes it equals `red`.
 */
val statusLive: Color get() = PitwallColors.current.statusLive

/**
 * Every palette sets this equal to its `green` accent, so it follows `racingGreen`.
 */
val statusAvailable: Color get() = PitwallColors.current.statusAvailable

/**
 * Every palette sets this equal to `dimGray`.
 */
val statusPending: Color get() = PitwallColors.current.statusPending

/**
 * Equal to `amber` in every palette except magenta, where it matches `cyan`.
 */
val statusInProgress: Color get() = PitwallColors.current.statusInProgress

// Non-palette colours.
val PositionGold = Color(0xFFFFD700)
/**
 * The position colours sit outside the palettes, so they stay the same under every theme mode.
 */
val PositionSilver = Color(0xFFC0C0C0)
/**
 * Used alongside `PositionGold` and `PositionSilver`; like them, it does not change with theme
 * mode.
 */
val PositionBronze = Color(0xFFCD7F32)

/** Builds a Material [ColorScheme] from the given palette. */
private fun colorScheme(p: PitwallPalette): ColorScheme = if (p.isDark) darkColorScheme(
    primary = p.green,
    onPrimary = Color.Black,
    primaryContainer = Color(0xFF003D1A),
    onPrimaryContainer = p.green,
    secondary = p.amber,
    onSecondary = Color.Black,
    secondaryContainer = Color(0xFF3D2F00),
    onSecondaryContainer = p.amber,
    tertiary = p.cyan,
    onTertiary = Color.Black,
    background = p.black,
    onBackground = p.white,
    surface = p.surface,
    onSurface = p.white,
    surfaceVariant = p.card,
    onSurfaceVariant = p.gray,
    surfaceContainerLow = p.card,
    surfaceContainer = p.card,
    surfaceContainerHigh = p.cardElevated,
    surfaceContainerHighest = p.cardElevated,
    error = p.red,
    onError = Color.White,
    outline = p.dimGray,
    outlineVariant = p.divider
) else lightColorScheme(
    primary = p.green,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD1FAE5),
    onPrimaryContainer = p.greenDark,
    secondary = p.amber,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFFEF3C7),
    onSecondaryContainer = p.amber,
    tertiary = p.cyan,
    onTertiary = Color.White,
    background = p.black,
    onBackground = p.white,
    surface = p.surface,
    onSurface = p.white,
    surfaceVariant = p.cardElevated,
    onSurfaceVariant = p.gray,
    surfaceContainerLow = p.card,
    surfaceContainer = p.card,
    surfaceContainerHigh = p.cardElevated,
    surfaceContainerHighest = p.cardElevated,
    error = p.red,
    onError = Color.White,
    outline = p.dimGray,
    outlineVariant = p.divider
)

/** Builds the Pitwall typography scale from the given palette. */
fun pitwallTypography(p: PitwallPalette): Typography = Typography(
    headlineLarge = TextStyle(
        color = p.white,
        fontSize = 28.sp,
        fontWeight = FontWeight.Black,
        letterSpacing = (-0.5).sp
    ),
    headlineMedium = TextStyle(
        color = p.white,
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = (-0.3).sp
    ),
    headlineSmall = TextStyle(
        color = p.white,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold
    ),
    titleLarge = TextStyle(
        color = p.white,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold
    ),
    titleMedium = TextStyle(
        color = p.white,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold
    ),
    titleSmall = TextStyle(
        color = p.gray,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold
    ),
    bodyLarge = TextStyle(
        color = p.white,
        fontSize = 16.sp
    ),
    bodyMedium = TextStyle(
        color = p.gray,
        fontSize = 14.sp
    ),
    bodySmall = TextStyle(
        color = p.dimGray,
        fontSize = 12.sp
    ),
    labelLarge = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
        letterSpacing = 0.5.sp
    ),
    labelMedium = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.Monospace
    ),
    labelSmall = TextStyle(
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.2.sp
    )
)

/** Typography for the currently active palette. */
val PitwallTypography: Typography get() = pitwallTypography(PitwallColors.current)

/**
 * Theme entry point. [themeMode] selects the active palette, which is stored in
 * [PitwallColors.current] and translated into a Material [ColorScheme] and
 * [Typography].
 */
@Composable
fun PitwallTheme(
    themeMode: ThemeMode = ThemeMode.DARK_RACING,
    content: @Composable () -> Unit
) {
    // The `when` is an expression with no `else`, so adding a `ThemeMode` entry will not compile
    // until it gets a branch here.
    val palette = when (themeMode) {
        ThemeMode.DARK_RACING -> DarkRacingPalette
        ThemeMode.DARK_CYAN -> DarkCyanPalette
        ThemeMode.DARK_AMBER -> DarkAmberPalette
        ThemeMode.DARK_ORANGE -> DarkOrangePalette
        ThemeMode.DARK_MAGENTA -> DarkMagentaPalette
        ThemeMode.DARK_PURPLE -> DarkPurplePalette
        ThemeMode.HIGH_CONTRAST_LIGHT -> HighContrastLightPalette
        // `isSystemInDarkTheme` is read during composition, so `SYSTEM` yields either the racing
        // or the light palette and none of the other accents.
        ThemeMode.SYSTEM -> if (isSystemInDarkTheme()) DarkRacingPalette else HighContrastLightPalette
    }
    // The palette is stored before `MaterialTheme` composes `content`, so getters read inside
    // `content` see it. The value is a single shared property rather than scoped to this subtree.
    // A nested `PitwallTheme` with another mode overwrites it for every later read.
    PitwallColors.current = palette
    // Keyed on the mode so the whole tree is rebuilt when the theme changes.
    key(themeMode) {
        // The scheme and typography are rebuilt from `palette` on every composition. Under
        // `SYSTEM`, a change in system darkness keeps the same key but still passes a new scheme
        // here. The label styles set no colour, so their text takes the surrounding content
        // colour.
        MaterialTheme(
            colorScheme = colorScheme(palette),
            typography = pitwallTypography(palette),
            content = content
        )
    }
}
