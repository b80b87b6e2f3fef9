/*
 * Fetches an organizer's page, parses it, and then sets the requested organizerId on the result,
 * replacing the value the parser returned.
 */
package com.elbevo.coach.data.remote

import org.jsoup.Jsoup

// ── organizer detail ──────────────────────────────────────────────────
internal fun fetchOrganizerDetail(organizerId: String): OrganizerDetail {
    val doc = Jsoup.connect("${ElbeVoHttpApi.BASE}/en/organizers/$organizerId")
        .userAgent(ElbeVoHttpApi.UA).timeout(20000).get()
    return ElbeVoParsers.parseOrganizerDetail(doc).copy(organizerId = organizerId)
}
