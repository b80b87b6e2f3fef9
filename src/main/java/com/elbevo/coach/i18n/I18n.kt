package com.elbevo.coach.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import com.elbevo.coach.data.local.AppLanguage

/**
 * Idioma ativo da app.
 *
 * Tem default (Português), para que uma composição sem fornecedor não rebente.
 */
val LocalLingua = compositionLocalOf { AppLanguage.PT }

/**
 * `t("chave")` no ecrã. Uma chave em falta no idioma cai para o Português e, se também aí
 * faltar, devolve a própria chave.
 */
@Composable
fun t(chave: String): String =
    Textos.get(LocalLingua.current, chave)

/** `t("chave", valor)` para os textos dinâmicos. */
@Composable
fun t(chave: String, vararg args: Any): String =
    Textos.get(LocalLingua.current, chave, *args)

/** `"chave".t()` / `"chave".t(valor)`: a mesma leitura, escrita a partir da chave. */
@Composable
@JvmName("tDaChave")
fun String.t(vararg args: Any): String =
    Textos.get(LocalLingua.current, this, *args)
