/*
 * Splits a raw session label into category, session, group and heat, and turns a phase name or a
 * number token into the words spoken in the chosen language. Segments are cut at any separator. In
 * each segment, the value after a group or heat keyword is taken out, and the leftover text is
 * kept. The first leftover text becomes the category, and the rest joined with " · " becomes the
 * session.
 */
package com.elbevo.coach.engine

import com.elbevo.coach.data.local.AppLanguage
import java.util.Locale

/** Separadores entre os segmentos da etiqueta da sessão. */
private val SEPARADORES = listOf("::", "·", "|", " - ", " – ")

private val PALAVRAS_GRUPO =
    listOf("group", "grupo", "gruppe", "groupe", "serie", "série", "batteria", "series")
private val PALAVRAS_MAO =
    listOf("heat", "manga", "manche", "lauf", "run", "round", "prova")

/**
 * Separa o texto bruto da sessão (p. ex. "Elite ... :: 1/8 Recon · A ... Heat 12") em
 * categoria, sessão, grupo e manga.
 */
fun parseSessionLabel(raw: String): SessionLabel {
    val bruto = raw.trim()
    if (bruto.isEmpty()) return SessionLabel()

    // All separators are applied in one split. Repeated segments are dropped ignoring case, so
    // "Heat 12 | heat 12" is read once.
    val segmentos = bruto.split(SEPARADORES.first(), *SEPARADORES.drop(1).toTypedArray())
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinctBy { it.lowercase() }

    val classe = mutableListOf<String>()
    var grupo = ""
    var mao = ""

    for (seg in segmentos) {
        val porGrupo = extrair(seg, PALAVRAS_GRUPO)
        val porMao = extrair(seg, PALAVRAS_MAO)
        when {
            // Only the first group found counts. A later segment with a group keyword falls
            // through to the heat branch or to the class list.
            porGrupo != null && grupo.isBlank() -> {
                grupo = porGrupo.valor
                // For example, "Recon Group A Heat 12" gives group "A". Its rest is "Heat 12
                // Recon"? No: the rest is "Recon Heat 12", where the heat match takes "12" and
                // leaves "Recon" as class text.
                val maoNoResto = if (mao.isBlank()) extrair(porGrupo.resto, PALAVRAS_MAO) else null
                if (porMao != null && mao.isBlank()) mao = porMao.valor
                val resto = maoNoResto?.resto ?: porGrupo.resto
                if (resto.isNotBlank()) classe += resto
            }
            porMao != null && mao.isBlank() -> {
                mao = porMao.valor
                if (porMao.resto.isNotBlank()) classe += porMao.resto
            }
            else -> classe += seg
        }
    }

    val categoria = classe.firstOrNull().orEmpty()
    val sessao = classe.drop(1).joinToString(" · ")
    return SessionLabel(categoria, sessao, grupo, mao, raw = bruto)
}

private data class Achado(val valor: String, val resto: String)

/** Tira o valor a seguir a uma destas palavras e devolve o resto do segmento limpo. */
private fun extrair(segmento: String, palavras: List<String>): Achado? {
    /**
     * Keywords match after trimming ':', ',' and '.' and ignoring case. A keyword with no
     * following token is skipped, and the search goes on.
     */
    val tokens = segmento.split(*charArrayOf(' ', '\t')).filter { it.isNotBlank() }
    for (i in tokens.indices) {
        val atual = tokens[i].trim(':', ',', '.').lowercase()
        if (atual !in palavras) continue
        // O valor é o token a seguir à palavra; os restantes tokens formam o resto
        val proximo = tokens.getOrNull(i + 1)?.trim(':', ',', '.').orEmpty()
        if (proximo.isBlank()) continue
        // The keyword and its value are both removed, so "Heat 12 Recon" leaves "Recon".
        val resto = (tokens.take(i) + tokens.drop(i + 2)).joinToString(" ").trim()
        return Achado(proximo, resto)
    }
    return null
}

internal fun spokenPhase(phase: String, language: AppLanguage): String {
    val p = phase.lowercase()

    // 1) Main A / B / C … (PT/EN/ES => "final", FR => "finale")
    val mMainLetter = Regex("""^([a-z0-9]{1,2})\s+main$""").find(p)
    // Qualifying is tested before final, so "final qualif" is spoken as qualifying. "B Main"
    // becomes "final B", or "finale B" in French.
    if (!p.contains("qualif") && !p.contains("prove")) {
        if (mMainLetter != null) {
            val letter = mMainLetter.groupValues[1].uppercase()
            return when (language) {
                AppLanguage.PT, AppLanguage.EN, AppLanguage.ES -> "final $letter"
                AppLanguage.FR -> "finale $letter"
            }
        }

        // 2) Final
        if (p.contains("final") || p.contains("main")) {
            return when (language) {
                AppLanguage.PT, AppLanguage.EN, AppLanguage.ES -> "final"
                AppLanguage.FR -> "finale"
            }
        }
    } else {
        return when (language) {
            AppLanguage.PT -> "qualificação"
            AppLanguage.EN -> "qualifying"
            AppLanguage.ES -> "clasificación"
            AppLanguage.FR -> "qualifications"
        }
    }

    // 3) Treinos
    if (p.contains("training") || p.contains("practice") || p.contains("treino") || p.contains("entrenamiento")) {
        return when (language) {
            AppLanguage.PT -> "treino"
            AppLanguage.EN -> "practice"
            AppLanguage.ES -> "entrenamientos"
            AppLanguage.FR -> "essais"
        }
    }

    // 4) Aquecimento
    if (p.contains("warm")) {
        return when (language) {
            AppLanguage.PT -> "aquecimento"
            AppLanguage.EN -> "warm up"
            AppLanguage.ES -> "calentamiento"
            AppLanguage.FR -> "échauffement"
        }
    }

    // A phase that matches no rule is returned unchanged, in its original case.
    return phase
}


internal fun spokenToken(token: String, language: AppLanguage): String {
    // A token that is not an integer, or a number for which spokenNumber returns null, is returned
    // as it stands.
    val n = token.toIntOrNull() ?: return token
    return spokenNumber(n, language) ?: token
}
