package com.elbevo.coach.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ───────────────────────────────────────────────
// Event
// ───────────────────────────────────────────────
@Serializable
data class EventEnvelopeDto(
    @SerialName("EVENT") val event: EventDto? = null
)
