/*
 * Maps each app language to a locale tag and display label, and parses stored names back.
 */
package com.elbevo.coach.data.local

import kotlinx.serialization.Serializable

// ─── App Language ─────────────────────────────

@Serializable
enum class AppLanguage {
    PT, EN, ES, FR;

    val tag get() = when (this) {
        PT -> "pt-PT"
        EN -> "en-GB"
        ES -> "es-ES"
        FR -> "fr-FR"
    }

    val label get() = when (this) {
        PT -> "Português 🇵🇹"
        EN -> "English 🇬🇧"
        ES -> "Español 🇪🇸"
        FR -> "Français 🇫🇷"
    }

    companion object {
        /**
         * Matching ignores case, so "en" gives EN; null or an unknown name like "de" falls back to
         * PT.
         */
        fun fromString(value: String?): AppLanguage =
            entries.firstOrNull { it.name.equals(value, true) } ?: PT

        val UNICA: AppLanguage = PT
    }
}
