package com.elbevo.coach.presentation.detail

/**
 * Previsão de um grupo: o nome, quantas faltam e uma [Previsao] por piloto.
 */
data class PrevisaoDoGrupo(
    val nome: String,
    val faltam: Int,
    val pilotos: List<Previsao>,
)
