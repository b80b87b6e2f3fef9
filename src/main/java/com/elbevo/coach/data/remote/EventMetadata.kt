/*
 * Holds an event's descriptive and registration details, keeping dates, fee and currency as plain
 * strings rather than parsed values.
 */
package com.elbevo.coach.data.remote

/**
 * Only state and classes have defaults, so both stay empty when not supplied.
 */
data class EventMetadata(
    val eventName: String,
    val organizer: String,
    val hostName: String,
    val block: String,
    val startDate: String,
    val endDate: String,
    val contactEmail: String,
    val registrationEnabled: Boolean,
    val registrationOpen: String,
    val registrationClose: String,
    val entryFee: String,
    val currency: String,
    val state: String = "",
    val classes: List<String> = emptyList(),
)
