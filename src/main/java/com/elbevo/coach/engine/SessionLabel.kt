/*
 * Holds the parts of a session label and builds two texts from them. The display chip joins the
 * non-blank category, phase, group and heat with " · ". The spoken form joins phase or category,
 * group and heat with ", ". Both fall back to raw when no part is filled in.
 */
package com.elbevo.coach.engine

import com.elbevo.coach.data.local.AppLanguage

data class SessionLabel(
    val category: String = "",
    val phase: String = "",
    val group: String = "",
    val heat: String = "",
    val raw: String = "",
) {
    /** Chip de texto, sem partes repetidas (ignorando maiúsculas). */
    val display: String get() {
        val partes = listOf(category, phase, groupDisplay, heatDisplay)
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase() }
        return partes.joinToString(" · ").ifBlank { raw }
    }

    private val groupDisplay: String get() = if (group.isBlank()) "" else "Grupo $group"
    private val heatDisplay: String get() = if (heat.isBlank()) "" else "Manga $heat"

    /**
     * Para o alto-falante: a fase (ou, sem ela, a categoria), o grupo e a manga,
     * no idioma escolhido.
     */
    fun spoken(language: AppLanguage): String {
        val partes = mutableListOf<String>()
        // The let returns Unit, which is non-null, whenever phase is non-blank, so category is
        // spoken only when phase is blank.
        phase.takeIf { it.isNotBlank() }?.let { partes += spokenPhase(it, language) }
            ?: category.takeIf { it.isNotBlank() }?.let { partes += it }
        group.takeIf { it.isNotBlank() }?.let {
            val palavra = when (language) {
                AppLanguage.PT, AppLanguage.ES -> "grupo"
                AppLanguage.EN -> "group"
                AppLanguage.FR -> "groupe"
            }
            partes += "$palavra ${spokenToken(it, language)}"
        }
        heat.takeIf { it.isNotBlank() }?.let {
            val palavra = when (language) {
                AppLanguage.PT, AppLanguage.ES -> "manga"
                AppLanguage.EN -> "heat"
                AppLanguage.FR -> "manche"
            }
            partes += "$palavra ${spokenToken(it, language)}"
        }
        return partes.joinToString(", ").ifBlank { raw }
    }
}
