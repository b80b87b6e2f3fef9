package com.elbevo.coach.data.remote

import org.jsoup.Jsoup

internal suspend fun ElbeVoHttpApi.loadSchedules(eventId: String, sectionId: String): List<ScheduleDay> {
    val page = Jsoup.connect("${ElbeVoHttpApi.BASE}/en/report/$eventId/$sectionId")
        .userAgent(ElbeVoHttpApi.UA).timeout(20_000).get()
    val days = ElbeVoParsers.parseScheduleDayRefs(page, eventId)
    // Sans sélecteur de jour, le programme horaire est lu directement sur la page.
    if (days.isEmpty()) return ElbeVoParsers.parseSchedules(page)
    // Days are fetched one after another, keeping selector order.
    return days.map { (label, ref) ->
        // section_id vide : on retombe sur celle de l'écran.
        val refSectionId = ref.sectionId.ifBlank { sectionId }
        // A failed fetch or parse for one day leaves that day with an empty list instead of
        // aborting the others.
        val heures = runCatching {
            ElbeVoParsers.parseScheduleTable(
                getReportDocument(eventId, refSectionId, ref.reportKey, ref.reportType)
            )
        }.getOrDefault(emptyList())
        ScheduleDay(label, heures, label)
    }
}
