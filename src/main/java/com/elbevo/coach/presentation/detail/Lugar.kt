package com.elbevo.coach.presentation.detail

// Resultado de um piloto em uma classificacao (lugar, voltas/tempo).
data class Lugar(
    val lugar: Int,
    val voltas: Int? = null,
    val tempo: Double? = null,
)
