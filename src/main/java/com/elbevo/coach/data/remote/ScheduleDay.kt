/*
 * Groups ScheduleItem entries under a title, and date may be omitted through its default.
 */
package com.elbevo.coach.data.remote

data class ScheduleDay(
    val title: String,
    val items: List<ScheduleItem>,
    val date: String = "",
)
