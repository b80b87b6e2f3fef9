/*
 * Reads an event's report page and collects two lists. Race classes come from select options whose
 * value is all digits. Report links come from buttons whose data-href carries a reportKey. Both
 * lists drop duplicates before they are returned together.
 */
package com.elbevo.coach.data.remote

import org.jsoup.Jsoup

internal fun fetchEventReports(eventId: String): EventReports {
    val doc = Jsoup.connect("${ElbeVoHttpApi.BASE}/en/report/$eventId")
        .userAgent(ElbeVoHttpApi.UA).timeout(20000).get()
    val classes = doc.select("option[value~=^[0-9]+\$]").map { o ->
        RaceClass(o.attr("value"), o.text().trim())
    }.distinctBy { it.sectionId }
    val reports = doc.select("button[data-href*=reportKey=]").map { b ->
        val href = b.attr("data-href")
        ReportRef(
            sectionId  = href.substringAfter("/en/report/$eventId/").substringBefore('?'),
            reportKey  = Regex("reportKey=(\\d+)").find(href)?.groupValues?.get(1) ?: "",
            reportType = Regex("reportType=(\\w+)").find(href)?.groupValues?.get(1) ?: "",
            label      = b.select("strong").text().trim().ifEmpty { b.text().trim() }
        )
    }.filter { it.reportKey.isNotEmpty() }.distinct()
    return EventReports(classes, reports)
}
