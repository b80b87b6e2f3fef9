package com.elbevo.coach.presentation.live

/** Estado do sinal de dados ao vivo. */
enum class LiveDataSignalStatus { FRESH, STALE, DISCONNECTED, WAITING }
