package com.elbevo.coach.i18n

import com.elbevo.coach.data.local.AppLanguage

/**
 * Leitura dos textos gerados em `TextosGerados`.
 *
 * Os textos dinâmicos levam `%s`/`%d`, substituídos pelos argumentos pela ordem.
 */
object Textos {

    /**
     * @param lingua a `AppLanguage` das definições da app.
     */
    fun get(lingua: AppLanguage, chave: String): String {
        // Idioma escolhido, depois Português e, por fim, a própria chave.
        return TextosGerados.tabela(lingua)[chave]
            ?: TextosGerados.tabela(AppLanguage.PT)[chave]
            ?: chave
    }

    /** Leitura dinâmica substituindo os %s/%d pelos argumentos pela ordem. */
    fun get(lingua: AppLanguage, chave: String, vararg args: Any?): String {
        var restante = get(lingua, chave)
        for (arg in args) {
            // Each argument fills the next %s or %d whatever its type. Extra arguments are
            // ignored, leftover placeholders stay, and null becomes empty.
            val achado = Regex("%[sd]").find(restante) ?: break
            restante = restante.replaceRange(achado.range, arg?.toString() ?: "")
        }
        return restante
    }

    /** Chaves do Português que faltam na língua dada, por ordem. */
    fun emFalta(lingua: AppLanguage): List<String> {
        val base = TextosGerados.tabela(AppLanguage.PT)
        val tabela = TextosGerados.tabela(lingua)
        return base.keys.filter { it !in tabela }.sorted()
    }
}
