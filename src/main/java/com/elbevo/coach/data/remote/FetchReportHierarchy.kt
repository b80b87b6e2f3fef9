package com.elbevo.coach.data.remote

import org.jsoup.Jsoup
import org.jsoup.nodes.Document

internal fun fetchReportHierarchy(eventId: String, sectionId: String, api: ElbeVoHttpApi): List<ReportPhase> {
    fun load(method: String?): Document {
        val conn = Jsoup.connect("${ElbeVoHttpApi.BASE}/en/report/$eventId")
            .userAgent(ElbeVoHttpApi.UA).timeout(20000)
            .let { if (method == "POST") it.data("reportClass", sectionId) else it }
        return if (method == "POST") conn.post() else conn.get()
    }
    // POST the report class; if that request fails, fall back to a plain GET.
    val doc = try { load("POST") } catch (e: Exception) { load("GET") }
    return api.parseRunAccordion(doc, eventId)
}
