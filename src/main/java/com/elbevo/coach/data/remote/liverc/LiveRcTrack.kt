/*
 * Holds one track; urlId, name and activity are required, accountId defaults to null, others to
 * empty strings.
 */
package com.elbevo.coach.data.remote.liverc

data class LiveRcTrack(
    val urlId: String,
    val name: String,
    val activity: LiveRcActivity,
    val accountId: String? = null,
    val city: String = "",
    val country: String = "",
    val eventName: String = "",
)
