package com.elbevo.coach.presentation.theme

import androidx.compose.ui.graphics.Color

/**
 * Tema = cor primária + fundo base.
 *
 * Cada variante declara a cor primária e o fundo base (ARGB).
 *
 * O terceiro campo (`isHighContrast`) sinaliza o perfil de alto contraste.
 *
 * Compatibilidade: aceita também nomes legacy, p.ex.
 * `"HIGH_CONTRAST_DARK"` → [DARK_AMBER].
 */
enum class ThemeMode(
    /** Nome legível para aparecer na UI de seleção. */
    val label: String,
    /** Cor primária (ARGB). */
    val primaryColorHex: Long,
    /** Cor de fundo base (ARGB, alpha opaco FF). */
    val bgColorHex: Long,
    /** Perfil de alto contraste. */
    val isHighContrast: Boolean
) {
    // ── Escuros ──
    /** Padrão Pitwall: racing green sobre preto puro. */
    DARK_RACING("Verde Racing", 0xFF00E676, 0xFF000000, false),
    /** Ciano neon sobre fundo quase-preto azulado. */
    DARK_CYAN("Ciano Neon", 0xFF00F0FF, 0xFF030712, false),
    /** Amarelo solar sobre preto puro. */
    DARK_AMBER("Amarelo Solar", 0xFFFFD600, 0xFF000000, true),
    /** Laranja circuito sobre preto puro. */
    DARK_ORANGE("Laranja Circuito", 0xFFFF6B00, 0xFF000000, false),
    /** Magenta laser sobre fundo quase-preto. */
    DARK_MAGENTA("Magenta Laser", 0xFFFF2A6D, 0xFF080205, false),
    /** Púrpura pitlane sobre roxo noite. */
    DARK_PURPLE("Púrpura Pitlane", 0xFFA855F7, 0xFF06020D, false),

    // ── Claros (Solar Daylight, alto contraste) ──
    HIGH_CONTRAST_LIGHT("Solar Daylight", 0xFF047857, 0xFFF8FAFC, true),

    // Follows the system's dark or light setting.
    SYSTEM("Sistema", 0xFF00E676, 0xFF000000, false);

    /** Cor primária como Compose Color. */
    val primaryColor: Color get() = Color(primaryColorHex)
    /** Fundo base como Compose Color. */
    val bgColor: Color get() = Color(bgColorHex)

    /**
     * These aliases are plain vals, not enum entries, so values() and valueOf() never list or
     * accept them.
     */
    companion object {
        /** Tema por omissão. */
        val AUTO = DARK_RACING

        /** Aliases para compatibilidade. */
        val DARK = AUTO
        // LIGHT has no entry of its own and resolves to the single light theme.
        val LIGHT = HIGH_CONTRAST_LIGHT
        // Points at DARK_AMBER, the only dark entry whose isHighContrast is true.
        val HIGH_CONTRAST_DARK = DARK_AMBER

        /**
         * Resolve um ThemeMode a partir de uma string. Aceita nomes actuais
         * e legacy; devolve [DARK_RACING] se não reconhecer.
         */
        fun fromString(value: String?): ThemeMode {
            // A missing stored value falls back to the default theme instead of failing.
            if (value == null) return DARK_RACING
            // Matching ignores case: "racing", "Racing" and "DARK_RACING" all resolve to
            // DARK_RACING. uppercase() does not depend on the device locale.
            return when (value.uppercase()) {
                // ── Nomes actuais (bare) ──
                "DARK_RACING", "RACING" -> DARK_RACING
                "DARK_CYAN", "CYAN" -> DARK_CYAN
                "DARK_AMBER", "AMBER" -> DARK_AMBER
                "DARK_ORANGE", "ORANGE" -> DARK_ORANGE
                "DARK_MAGENTA", "MAGENTA" -> DARK_MAGENTA
                "DARK_PURPLE", "PURPLE" -> DARK_PURPLE
                "HIGH_CONTRAST_LIGHT", "HC_LIGHT", "LIGHT" -> HIGH_CONTRAST_LIGHT
                // ── Legacy → mapeados para o novo catálogo ──
                "AUTO", "DARK" -> DARK_RACING
                "YELLOW" -> DARK_AMBER
                "HIGH_CONTRAST_DARK", "HC_DARK" -> DARK_AMBER
                "ROXO" -> DARK_PURPLE
                "LARANJA" -> DARK_ORANGE
                "PINK" -> DARK_MAGENTA
                "SOLAR", "DAYLIGHT" -> HIGH_CONTRAST_LIGHT
                // ── Fallback: nome enum directo (case-sensitive do enum) ──
                else -> try {
                    // valueOf() uses the raw value, so only an exact, case-sensitive entry name
                    // could match here.
                    valueOf(value)
                } catch (_: Throwable) {
                    // Any other unknown name resolves to the default theme, so a stale preference
                    // never breaks loading.
                    DARK_RACING
                }
            }
        }
    }
}
