/*
 * POSTs a form-encoded AJAX search to the listing page of the given section. It then hands the
 * returned HTML to ElbeVoParsers.parseEventCards and returns those cards with unwrap's Int.
 */
package com.elbevo.coach.data.remote

import java.net.URLEncoder
import org.jsoup.Connection
import org.jsoup.Jsoup

internal suspend fun ElbeVoHttpApi.loadEvents(
    section: String,
    page: Int,
    query: String?,
    countryIds: List<Int>,
): Pair<List<EventCard>, Int> {
    val body = buildString {
        append("cType=json&ajax=true")
        query?.takeIf { it.isNotBlank() }?.let { append("&dFi=${URLEncoder.encode(it, "UTF-8")}") }
        // An empty filter sends the single placeholder country=-. Otherwise each id becomes a
        // repeated country field, so [3, 7] gives &country=3&country=7.
        if (countryIds.isEmpty()) append("&country=-")
        else for (id in countryIds) append("&country=$id")
    }
    val body2 = Jsoup.connect("${ElbeVoHttpApi.BASE}/en/$section?pId=$page")
        .userAgent(ElbeVoHttpApi.UA)
        .header("X-Requested-With", "XMLHttpRequest")
        .ignoreContentType(true)
        .requestBody(body)
        .header("Content-Type", "application/x-www-form-urlencoded")
        .method(Connection.Method.POST)
        .timeout(15_000)
        .execute()
        .body()
    val json = unwrap(body2)
    return ElbeVoParsers.parseEventCards(json.first) to json.second
}
