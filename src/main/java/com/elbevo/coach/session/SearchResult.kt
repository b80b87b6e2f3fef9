/*
 * Visible only inside this file, it pairs event cards with a nullable approximateFrom string.
 */
package com.elbevo.coach.session

import com.elbevo.coach.data.remote.EventCard

private data class SearchResult(
    val events: List<EventCard>,
    val approximateFrom: String?,
)
