package com.elbevo.coach.data.repository

/** Result of a refresh together with its time in milliseconds. */
data class RefreshOutcome(val result: RefreshResult, val atMs: Long)
