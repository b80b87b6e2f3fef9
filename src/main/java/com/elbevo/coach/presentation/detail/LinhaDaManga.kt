package com.elbevo.coach.presentation.detail

// Uma linha do relatorio de manga por grupo (voltas, tempos e medias
// ja como texto, para exibicao).
data class LinhaDaManga(
    val posicao: Int,
    val piloto: String,
    val pais: String,
    val voltas: String,
    val tempo: String,
    val melhor: String,
    val media: String,
    val conta: Boolean,
    val voltaMaisRapida: Boolean,
)
