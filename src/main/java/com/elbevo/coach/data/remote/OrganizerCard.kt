package com.elbevo.coach.data.remote

// ── Entità dati: Organizzatori ─────────────────────────────────────────────

data class OrganizerCard(
    val organizerId: String,
    val name: String,
    val country: String,
    val city: String,
    val eventsCount: Int
)
