package com.elbevo.coach.presentation.live

/**
 * Pairs a status with how old the data is, in seconds.
 */
data class LiveDataSignal(
    val status: LiveDataSignalStatus,
    /** Idade em segundos; pode ser nula. */
    val ageSeconds: Long?,
)
