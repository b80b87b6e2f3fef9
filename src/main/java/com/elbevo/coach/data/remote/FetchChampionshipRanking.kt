/*
 * Downloads a championship page and builds a ChampionshipRanking from it. The first table with
 * class championship-ranking-table gives the events, the second gives the standings, and the first
 * heading gives the title. A missing table yields an empty list instead of an error.
 */
package com.elbevo.coach.data.remote

import org.jsoup.Jsoup

// ── championship ranking (/rest/v1/championship/{id}) ──────────────────
internal fun fetchChampionshipRanking(championshipId: String): ChampionshipRanking {
    val url  = "${ElbeVoHttpApi.BASE}/rest/v1/championship/${championshipId}?pLa=en"
    val body = Jsoup.connect(url).userAgent(ElbeVoHttpApi.UA)
        .ignoreContentType(true).timeout(20000).execute().body()
    val doc = Jsoup.parse(body)
    val tables = doc.select("table.championship-ranking-table")
    // Cells are mapped by position, so a row with fewer than five cells gets empty text for the
    // fields that are missing.
    val events = tables.getOrNull(0)?.let { t ->
        t.select("tbody tr").map { tr ->
            val tds = tr.select("td").map { it.text().trim() }
            ChampionshipEvent(tds.getOrElse(0) {""}, tds.getOrElse(1) {""},
                tds.getOrElse(2) {""}, tds.getOrElse(3) {""}, tds.getOrElse(4) {""})
        }
    } ?: emptyList()
    val ranking = tables.getOrNull(1)?.let { t ->
        t.select("tbody tr").map { tr ->
            val tds = tr.select("td").map { it.text().trim() }
            // A rank cell that is not a number, such as "-", becomes rank 0.
            RankingEntry(tds.getOrElse(0) {""}.toIntOrNull()?:0,
                tds.getOrElse(1) {""}, tds.getOrElse(2) {""},
                tds.getOrElse(3) {""}, tds.getOrElse(4) {""}, tds.getOrElse(5) {""})
        }
    } ?: emptyList()
    val title = doc.selectFirst("h1, h2, .report-title")?.text()?.trim() ?: ""
    return ChampionshipRanking(title, events, ranking)
}
