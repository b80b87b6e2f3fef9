/*
 * One schedule entry where time and label are required and the other five fields have defaults.
 */
package com.elbevo.coach.data.remote

data class ScheduleItem(
    val time: String,
    val label: String,
    val end: String = "",
    val raceClass: String = "",
    val group: String = "",
    val heat: String = "",
    val comment: String = "",
)
