package com.elbevo.coach.data.remote.liverc

/** Atividade da pista no momento da leitura. */
enum class LiveRcActivity { RACING, PRACTICE, IDLE }
