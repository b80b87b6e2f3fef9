/*
 * Requests one section's participant report as an AJAX JSON call. The reply is unwrapped through
 * the api, and the first component is parsed into participants.
 */
package com.elbevo.coach.data.remote

import org.jsoup.Jsoup

internal fun fetchParticipants(eventId: String, sectionId: String, api: ElbeVoHttpApi): List<Participant> {
    val url = "${ElbeVoHttpApi.BASE}/en/report/$eventId/$sectionId" +
        "?reportKey=100&reportType=participants&cType=json&ajax=true"
    val body = Jsoup.connect(url).userAgent(ElbeVoHttpApi.UA)
        .header("X-Requested-With", "XMLHttpRequest").ignoreContentType(true)
        .timeout(20000).execute().body()
    val h = api.unwrap(body); return ElbeVoParsers.parseParticipants(h.component1())
}
