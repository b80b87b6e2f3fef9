package com.elbevo.coach.data.remote

/** Estado de la competición para el evento de hoy. */
enum class LiveStatus { LIVE, PENDING, NONE }
