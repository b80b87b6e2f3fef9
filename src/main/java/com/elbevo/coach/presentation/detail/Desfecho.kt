package com.elbevo.coach.presentation.detail

/**
 * Um cenário da última final: se o piloto ficar em [lugarNaUltima], acaba entre [melhor] e [pior]
 * (depende de onde ficarem os outros).
 */
data class Desfecho(
    val lugarNaUltima: Int,
    val melhor: Int,
    val pior: Int,
)
