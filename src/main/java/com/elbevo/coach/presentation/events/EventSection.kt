package com.elbevo.coach.presentation.events

/**
 * Seções da tela de Eventos. [key] identifica a seção e [chave] é a chave do texto visível.
 */
enum class EventSection(val key: String, val chave: String) {
    FAVORITES("favorites", "eventos.aba_favoritos"),
    /**
     * LIVE's text key is a status text, not a tab text like the others.
     */
    LIVE("live", "eventos.status_ao_vivo"),
    UPCOMING("upcoming", "eventos.aba_em_breve"),
    ARCHIVE("archive", "eventos.aba_arquivo"),
}
