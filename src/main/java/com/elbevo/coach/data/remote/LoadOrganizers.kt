/*
 * Builds the same request as the events loader but targets the organizers listing. The result is
 * parsed into OrganizerCards by ElbeVoParsers.parseOrganizers and returned with unwrap's Int.
 */
package com.elbevo.coach.data.remote

import java.net.URLEncoder
import org.jsoup.Connection
import org.jsoup.Jsoup

internal suspend fun ElbeVoHttpApi.loadOrganizers(
    page: Int,
    query: String?,
    countryIds: List<Int>,
): Pair<List<OrganizerCard>, Int> {
    val body = buildString {
        append("cType=json&ajax=true")
        query?.takeIf { it.isNotBlank() }?.let { append("&dFi=${URLEncoder.encode(it, "UTF-8")}") }
        if (countryIds.isEmpty()) append("&country=-")
        else for (id in countryIds) append("&country=$id")
    }
    // The page number goes in the pId query parameter while the filters go in the POST body. The
    // request times out after 15 seconds.
    val body2 = Jsoup.connect("${ElbeVoHttpApi.BASE}/en/organizers?pId=$page")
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
    return ElbeVoParsers.parseOrganizers(json.first) to json.second
}
