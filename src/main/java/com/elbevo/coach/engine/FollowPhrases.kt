package com.elbevo.coach.engine

import com.elbevo.coach.data.local.AppLanguage
import com.elbevo.coach.domain.model.CompetitorTelemetry

/**
 * Texto do anúncio de uma volta no modo "Follow".
 *
 * O sujeito da frase (posição, carro, nome) depende do [FollowStyle]; no estilo
 * MINIMAL só o sujeito é dito. Nos outros entram também o tempo da volta e, no
 * estilo FULL, a distância para o carro da frente.
 */
internal fun followPhrase(
    lap: FollowLap,
    style: FollowStyle,
    language: AppLanguage,
    config: FollowConfig = FollowConfig(language = language),
): String {
    val lapTime = if (config.sayLapTime) spokenTime(lap.lapSec, language = language) else ""
    // A car number or position of zero or below counts as unknown and is left out.
    val carNo = lap.carNumber.takeIf { config.sayCarNumber && it > 0 }?.let { spokenNumber(it, language) }
    val position = lap.position
        .takeIf { config.sayPosition && it > 0 }
        ?.let { ordinalWord(it, language) }
        ?.replaceFirstChar { it.uppercase() }
    val pilot = if (style == FollowStyle.FULL && config.sayPilotName) lap.pilotName.spokenPilotName(config.pilotNameStyle) else null
    val carWord = when (language) {
        AppLanguage.PT -> "Carro"; AppLanguage.EN -> "Car"
        AppLanguage.ES -> "Coche"; AppLanguage.FR -> "Voiture"
    }

    val subject = when (style) {
        FollowStyle.FULL -> listOfNotNull(
            position,
            carNo?.let { "$carWord $it" },
            pilot?.takeIf { it.isNotBlank() },
        )
        // Sem número do carro, o nome do piloto toma o lugar dele.
        else -> listOfNotNull(
            position,
            carNo ?: lap.pilotName.spokenPilotName(config.pilotNameStyle).takeIf { config.sayPilotName && it.isNotBlank() },
        )
    }.joinToString(", ")
    // With no position, car number or name to say, the whole announcement is empty, even when a
    // lap time is available.
    if (subject.isBlank()) return ""
    if (style == FollowStyle.MINIMAL) return subject

    // The front gap is spoken only when both sayRivalGap and sayFrontGap are on, and never in
    // SHORT style.
    val gap = if (style == FollowStyle.SHORT || !config.sayRivalGap || !config.sayFrontGap) {
        ""
    } else when {
        lap.isLeader -> when (language) {
            AppLanguage.PT, AppLanguage.ES -> "líder"
            AppLanguage.EN -> "leader"
            AppLanguage.FR -> "en tête"
        }
        // Checked before the range test, so a gap of 0.1 s or less is always announced as this
        // phrase. The leader case comes first and wins.
        lap.gapToFrontSec != null && lap.gapToFrontSec <= 0.1 -> when (language) {
            AppLanguage.PT -> "colado ao da frente"
            AppLanguage.EN -> "right on his tail"
            AppLanguage.ES -> "pegado al de delante"
            AppLanguage.FR -> "collé à celui de devant"
        }
        foraDeAlcance(lap.gapToFrontSec, lap.lapSec) -> ""
        lap.gapToFrontSec != null -> {
            val gap = spokenGap(lap.gapToFrontSec, language)
            when (language) {
                AppLanguage.PT -> "a $gap da frente"
                AppLanguage.EN -> "${gap} behind"
                AppLanguage.ES -> "a $gap del coche de delante"
                AppLanguage.FR -> "à $gap de celui de devant"
            }
        }
        else -> ""
    }

    // Blank parts are dropped so that no empty items or doubled commas are spoken.
    return listOf(subject, lapTime, gap).filter { it.isNotBlank() }.joinToString(", ")
}

internal fun String.spokenPilotName(style: PilotNameStyle): String =
    when (style) {
        PilotNameStyle.SHORT -> shortPilotName(this)
        PilotNameStyle.FULL -> nomeParaVoz(this)
    }

/** Anúncio da manga atual; vazio quando o rótulo não tem texto falado. */
internal fun followSessionPhrase(label: SessionLabel, language: AppLanguage): String {
    val spoken = label.spoken(language)
    if (spoken.isBlank()) return ""
    return when (language) {
        AppLanguage.PT, AppLanguage.ES -> "Manga: $spoken"
        AppLanguage.EN -> "Now: $spoken"
        AppLanguage.FR -> "Manche : $spoken"
    }
}

/**
 * Identidade de um piloto dentro da sessão para efeitos de "seguir".
 *
 * Usa o transponder quando não está em branco; senão, o próprio nome.
 */
internal fun CompetitorTelemetry.followKey(): String =
    transponder.takeIf { it.isNotBlank() } ?: pilotName

/**
 * Nome para falar: remove trechos entre parênteses e junta os espaços
 * repetidos num só.
 */
internal fun nomeParaVoz(name: String): String {
    // For example, "João  (BR)  Silva" becomes "João Silva".
    val limpo = name
        .replace(Regex("\\([^)]*\\)"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()
    return limpo
}

/**
 * Keeps only the first and last words of the cleaned name. For example, "Ana Maria Costa (PT)"
 * becomes "Ana Costa".
 */
internal fun shortPilotName(name: String): String {
    val parts = nomeParaVoz(name).split(' ').filter { it.isNotBlank() }
    return when {
        parts.isEmpty() -> ""
        parts.size == 1 -> parts.first()
        else -> "${parts.first()} ${parts.last()}"
    }
}
