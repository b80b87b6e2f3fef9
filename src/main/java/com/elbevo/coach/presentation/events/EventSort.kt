package com.elbevo.coach.presentation.events

/** Ordenação aplicada à listagem de eventos; [chave] é a chave do texto visível. */
enum class EventSort(val chave: String) {
    /**
     * Each constant holds only its text key; no comparator is attached here.
     */
    DATE_DESC("eventos.ordenar_data_desc"),
    DATE_ASC("eventos.ordenar_data_asc"),
    NAME_ASC("eventos.ordenar_nome_az"),
}
