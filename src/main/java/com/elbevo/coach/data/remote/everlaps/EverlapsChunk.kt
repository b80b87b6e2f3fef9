package com.elbevo.coach.data.remote.everlaps

/**
 * A batch of decoded [messages].
 */
data class EverlapsChunk(val messages: List<EverlapsMessage>)
