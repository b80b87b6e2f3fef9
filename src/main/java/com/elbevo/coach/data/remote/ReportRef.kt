package com.elbevo.coach.data.remote

/** Reference to a report within a section. */
data class ReportRef(val sectionId: String, val reportKey: String, val reportType: String, val label: String)
