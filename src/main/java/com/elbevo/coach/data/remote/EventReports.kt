/*
 * Pairs an event's race classes with its list of report references.
 */
package com.elbevo.coach.data.remote

data class EventReports(
    val classes: List<RaceClass>,
    val reports: List<ReportRef>,
)
