package com.elbevo.coach.data.remote

/** Group inside a phase. */
data class ReportGroup(
    val name: String,
    val runCount: String,
    val status: RunStatus,
    val runs: List<RunReportEntry>,
)
