package com.elbevo.coach.data.remote.everlaps

/**
 * Cruzamento de volta: identificação do piloto e previsão da próxima volta.
 */
data class EverlapsLapPassing(
    val uid: Long,
    val expectedNextMs: Int = 0,
)
