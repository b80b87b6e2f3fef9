package com.elbevo.coach.data.remote

// ── Entità dati: Classifiche ───────────────────────────────────────────────

/** Una categoria/sezione di classifica. */
data class RaceClass(
    val sectionId: String,
    val name: String
)
