package com.elbevo.coach.data.remote

/** Which timing service an event ID belongs to. */
enum class EventSource { ELBEVO, EVERLAPS, LIVERC }
