package com.elbevo.coach.presentation.organizers

/** Ordenações possíveis pro diretório de organizadores. */
enum class OrganizerSort(val chave: String) {
    /**
     * Each entry's chave is a dotted key string, not display text.
     */
    NAME("organizadores.ordenar_nome"),
    CITY("organizadores.ordenar_cidade"),
    EVENTS("organizadores.ordenar_eventos"),
}
