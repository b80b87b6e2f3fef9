package com.elbevo.coach.engine

/**
 * O que o áudio estava a fazer quando um enunciado ia começar.
 */
data class SaidaDeAudio(
    /** Nome do dispositivo de saída, ou `null`. */
    val dispositivo: String? = null,
    /** O volume está a zero. */
    val volumeZero: Boolean = false,
) {
    /** Sem dispositivo indicado e com volume. */
    val tudoBem: Boolean get() = dispositivo == null && !volumeZero
}
