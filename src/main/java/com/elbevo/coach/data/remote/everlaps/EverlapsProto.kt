package com.elbevo.coach.data.remote.everlaps

/** Tolerância para distinguir um salto do cronômetro de mera oscilação. */
private const val RESTART_TOLERANCE_MS = 5_000
