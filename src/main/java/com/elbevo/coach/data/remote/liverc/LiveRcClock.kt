package com.elbevo.coach.data.remote.liverc

/** Relógios da sessão exibidos pelo LiveRC. */
data class LiveRcClock(
    /** Tempo transcorrido. */
    val elapsed: String,
    /** Tempo restante. */
    val remaining: String,
    /** Contagem regressiva. */
    val countdown: String,
)
