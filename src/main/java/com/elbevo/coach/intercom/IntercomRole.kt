/*
 * Intercom roles with display text and audio and alert permissions; only AUDIENCE cannot publish,
 * and SPOTTER and AUDIENCE receive no alerts.
 */
package com.elbevo.coach.intercom

enum class IntercomRole(
    val label: String,
    val icon: String,
    val canPublishAudio: Boolean,
    val receivesAlerts: Boolean,
) {
    PILOT("Piloto", "🏎️", canPublishAudio = true, receivesAlerts = true),
    COACH("Coach", "⏱️", canPublishAudio = true, receivesAlerts = true),
    MECHANIC("Mecânico", "🔧", canPublishAudio = true, receivesAlerts = true),
    SPOTTER("Spotter", "🔭", canPublishAudio = true, receivesAlerts = false),
    AUDIENCE("Audiência", "🎧", canPublishAudio = false, receivesAlerts = false),
    ;

    val displayLabel: String get() = "$icon $label"

    companion object {
        /**
         * Matches the trimmed input to enum names ignoring case, so " pilot " gives PILOT; null or
         * unknown input gives AUDIENCE.
         */
        fun parse(value: String?): IntercomRole = entries.firstOrNull {
            it.name.equals(value?.trim(), ignoreCase = true)
        } ?: AUDIENCE
    }
}
