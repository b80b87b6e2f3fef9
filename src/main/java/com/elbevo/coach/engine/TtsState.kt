package com.elbevo.coach.engine

/**
 * Estado do motor de voz (TTS).
 */
enum class TtsState {
    /** Ainda não terminou de inicializar (estado inicial e passageiro). */
    A_ARRANCAR,

    /** Pronto para falar com a voz certa. */
    PRONTO,

    /** Não há engine TTS no aparelho ou inicializou em erro. */
    SEM_MOTOR,

    /** Inicializou OK mas a engine não tem o idioma instalado. */
    SEM_IDIOMA,
}
