/*
 * Fetches one page of championship listings by POSTing a form-encoded AJAX request, then scrapes
 * each returned card's HTML into a ChampionshipCard. The Int half of unwrap's result is passed
 * back unchanged alongside the list.
 */
package com.elbevo.coach.data.remote

import java.net.URLEncoder
import org.jsoup.Connection
import org.jsoup.Jsoup

internal suspend fun ElbeVoHttpApi.loadChampionships(
    page: Int,
    query: String?,
    season: Int?,
): Pair<List<ChampionshipCard>, Int> {
    val body = buildString {
        append("cType=json&ajax=true")
        // A null or blank query adds no dFi field, and any other query is URL-encoded so spaces
        // and ampersands cannot break the form body.
        query?.takeIf { it.isNotBlank() }?.let { append("&dFi=${URLEncoder.encode(it, "UTF-8")}") }
        season?.let { append("&season=$it") }
    }
    val body2 = Jsoup.connect("${ElbeVoHttpApi.BASE}/en/championship?pId=$page")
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
    val championships = json.first.select("article.event-card, article.championship-card").mapNotNull { art ->
        val reportUrl = art.selectFirst("button[data-report-url]")?.attr("data-report-url").orEmpty()
        // The id comes only from the report button's URL, so ".../championship/123/..." yields
        // "123". A card with no match gets an empty id and is dropped by the filter below.
        val id = Regex("""championship/(\d+)""").find(reportUrl)?.groupValues?.get(1).orEmpty()
        ChampionshipCard(
            championshipId = id,
            name = art.selectFirst("h2")?.text()?.trim().orEmpty(),
            organizer = art.selectFirst(".event-info > div > p")?.text()?.trim()
                ?.removePrefix("Organizer:")?.trim().orEmpty(),
            eventsMeta = art.selectFirst(".event-meta span")?.text()?.trim().orEmpty(),
            country = art.selectFirst(".badge.country")?.text()?.trim().orEmpty(),
            isActive = art.selectFirst(".badge.open") != null,
            hasRanking = art.selectFirst(".badge.report") != null,
        )
    }.filter { it.championshipId.isNotEmpty() }
    return championships to json.second
}
