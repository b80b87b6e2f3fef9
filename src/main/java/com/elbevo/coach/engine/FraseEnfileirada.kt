package com.elbevo.coach.engine

import com.elbevo.coach.data.local.AppLanguage

/**
 * Uma frase na fila de voz.
 */
class FraseEnfileirada(

    val texto: String,

    /** PT, EN ou ES. Null = idioma do app. */
    val idioma: AppLanguage? = null,

    /** Passa na frente da fila. */
    val prioritaria: Boolean = false,

    /** Tempo de vida (ms) contado desde [nascidaEmMs]. Null = sem validade. */
    val validadeMs: Long? = null,

    /** Carimbo do falar() — base da conta da validade. */
    val nascidaEmMs: Long = 0L,

    /** Duração declarada da fala. */
    val duracaoMs: Long = 0L,

    /** Chave opcional para coalescer estados vivos repetidos. */
    val chave: String? = null,
) {
    /** Velha demais agora. Sem validade, nunca morre. */
    fun velhaEm(agoraMs: Long): Boolean =
        validadeMs != null && agoraMs - nascidaEmMs > validadeMs
}
