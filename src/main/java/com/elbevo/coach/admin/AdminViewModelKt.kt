package com.elbevo.coach.admin

import java.text.Normalizer

// Strips diacritics (combining marks after NFD decomposition) and lowercases
internal fun String.normalizeTokens(): String {
    val normalized = Normalizer.normalize(this, Normalizer.Form.NFD)
    return normalized.replace("\\p{M}".toRegex(), "").lowercase()
}

internal fun String.toTokens(): List<String> {
    val normalized = normalizeTokens()
    // Leading whitespace yields an empty first element, which the filter drops, so " Émile"
    // becomes ["emile"].
    return normalized.split("\\s+".toRegex()).filter { it.isNotBlank() }
}
