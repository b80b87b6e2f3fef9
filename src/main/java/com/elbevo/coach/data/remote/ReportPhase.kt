package com.elbevo.coach.data.remote

/** One phase of a run report, split into groups. */
data class ReportPhase(
    val name: String,
    val subtitle: String,
    val status: RunStatus,
    val groups: List<ReportGroup>,
)
