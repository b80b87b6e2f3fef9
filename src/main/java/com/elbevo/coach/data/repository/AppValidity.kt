package com.elbevo.coach.data.repository

import kotlinx.serialization.Serializable

/**
 * Data de validade global da app, definida pelo admin.
 * Comparação por ordem léxica com [today].
 */
@Serializable
data class AppValidity(
    val validUntil: String = "",
    val message: String = "",
) {
    /** Passada a data, expirou. Sem data definida, nunca expira. */
    fun isExpired(today: String): Boolean = validUntil.isNotBlank() && today > validUntil

    /**
     * Combina com a data de validade do próprio APK. Mais cedo ganha.
     */
    fun comOApk(apkValidoAte: String): AppValidity {
        // Plain string comparison needs both dates in the same fixed-width, zero-padded format.
        if (apkValidoAte.isBlank()) return this
        // A blank server date means no limit, so the APK date wins; equal dates keep the server's
        // message.
        if (validUntil.isBlank() || apkValidoAte < validUntil) {
            return AppValidity(apkValidoAte, MENSAGEM_DO_APK)
        }
        return this
    }

    companion object {
        const val MENSAGEM_DO_APK =
            "Esta versão da aplicação chegou ao fim dos três meses de utilização. " +
                "Contacta o administrador para receberes a versão nova."
    }
}
