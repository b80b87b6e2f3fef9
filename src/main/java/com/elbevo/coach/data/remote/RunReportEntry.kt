/*
 * Four string fields plus a RunStatus, compared by value as a data class.
 */
package com.elbevo.coach.data.remote

data class RunReportEntry(
    val sectionId: String,
    val reportKey: String,
    val reportType: String,
    val label: String,
    val status: RunStatus,
)
