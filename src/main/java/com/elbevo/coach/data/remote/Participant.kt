package com.elbevo.coach.data.remote

// ── Entità dati: Partecipanti ──────────────────────────────────────────────

data class Participant(
    val carNumber: String,
    val name: String,
    val transponder: String,
    val club: String,
    val country: String = "",
    val transponders: List<String> = emptyList()
)
