package com.elbevo.coach.session

/** Os avisos que a config da equipa liga ou desliga, e o limite do aviso de ameaça em segundos. */
data class CoisasParaAnunciar(
    val tempoDaVolta: Boolean,
    val carroDaFrente: Boolean,
    val carroDaRetaguarda: Boolean,
    val ultrapassagens: Boolean,
    val ameacaRapida: Boolean,
    val limiteAmeacaSegundos: Double,
    val possivelGanho: Boolean,
    val ritmoEstavel: Boolean,
)
