/*
 * Checks that EventRepository turns canned timing pages, served by TimingSite, into event data. It
 * covers the class list and report links from an event page, and the run tree fetched by posting
 * the class back. It covers metadata from the REST endpoint, falling back to the page header, and
 * the grids, ranking, schedule and participant tabs of a class. It also covers lap-by-lap result
 * and lap tables, and events with the "ev-" prefix, which are answered by the Everlaps portal
 * JSON. Each test registers its routes before calling the repository, and the registered routes
 * are the only answers the repository gets.
 */
package com.elbevo.coach.data.repository

import com.elbevo.coach.data.TimingSite
import com.elbevo.coach.data.TimingSite.Companion.ajax
import com.elbevo.coach.data.remote.ElbeVoHttpApi
import com.elbevo.coach.data.remote.GridDriver
import com.elbevo.coach.data.remote.Participant
import com.elbevo.coach.data.remote.RaceClass
import com.elbevo.coach.data.remote.ReportRef
import com.elbevo.coach.data.remote.RunReportEntry
import com.elbevo.coach.data.remote.RunResult
import com.elbevo.coach.data.remote.RunStatus
import com.elbevo.coach.data.remote.ScheduleItem
import com.elbevo.coach.data.remote.everlaps.EverlapsPortalApi
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventDetailTest {
    private val site = TimingSite()
    private val repository = EventRepository(ElbeVoHttpApi(), EverlapsPortalApi(minIntervalMs = 0))

    /**
     * JUnit 4 builds a fresh instance for every test, so each test gets its own TimingSite and
     * routes never leak between tests; closing it here shuts that server down.
     */
    @After fun close() = site.close()

    /**
     * One page feeds several tests. The "All" option has the non-numeric value "x". One run button
     * carries a reportKey and one has none. The header date range gives only the end year.
     */
    private val eventPage = """
        <select id="reportClass"><option value="11">Buggy</option><option value="x">All</option></select>
        <button data-href="/en/report/501/11?reportKey=5&reportType=ranking"><strong>Ranking</strong></button>
        <section class="event-header"><h1>Swiss Cup</h1><div class="event-meta"><span>12.03 – 14.03.2026</span></div></section>
        <div data-pane="runs"><div class="run-accordion"><details class="phase">
          <summary><span class="phase__title"><strong>Qualifying</strong><em>Round 1</em></span><span class="chip">Available</span></summary>
          <details class="group"><summary><span class="group__title"><strong>Group A</strong><small>2 runs</small></span></summary>
            <div class="run-list"><button class="run-button" data-href="/en/report/501/11?reportKey=7&reportType=2">
              <span class="run-button__copy"><strong>Run 1</strong></span><span class="chip">In progress</span></button>
            <button class="run-button" data-href="/en/report/501/11">No key</button></div></details></details></div></div>"""

    @Test
    fun classesReportsAndTheRunTree() = runBlocking {
        // The same page answers GET and POST, because the report list and the hierarchy read the
        // same markup through different requests.
        site.on("GET /en/report/501", eventPage).on("POST /en/report/501", eventPage)
        val reports = repository.getEventReports("501")
        // Only the option valued "11" becomes a RaceClass; the "All" option with value "x" is left
        // out.
        assertEquals(listOf(RaceClass("11", "Buggy")), reports.classes)
        // Report links come from every data-href that carries a reportKey, titled by its strong
        // text. The "No key" button yields no ReportRef.
        assertEquals(listOf(ReportRef("11", "5", "ranking", "Ranking"), ReportRef("11", "7", "2", "Run 1")), reports.reports)

        val phase = repository.getReportHierarchy("501", "11").single()
        // The hierarchy is fetched by posting the chosen class as a form body, not as a query
        // parameter.
        assertEquals("reportClass=11", site.request("POST /en/report/501").body.readUtf8())
        assertEquals(listOf("Qualifying", "Round 1"), listOf(phase.name, phase.subtitle))
        // The chip text "Available" maps to RunStatus.AVAILABLE, and "In progress" maps to
        // IN_PROGRESS below.
        assertEquals(RunStatus.AVAILABLE, phase.status)
        val group = phase.groups.single()
        // runCount keeps the summary text "2 runs" as written, even though only one run survives
        // parsing.
        assertEquals(listOf("Group A", "2 runs"), listOf(group.name, group.runCount))
        // The keyless button is dropped from the group's runs, just as it was from the report
        // list.
        assertEquals(listOf(RunReportEntry("11", "7", "2", "Run 1", RunStatus.IN_PROGRESS)), group.runs)
    }

    @Test
    fun metadataFromRestElseFromThePageHeader() = runBlocking {
        // Event 502 answers with STATUS OK and is read from REST. Event 501 answers STATUS ERROR,
        // which sends the lookup to the page header. Event 503 gets no route at all and ends as
        // null.
        site.on("GET /rest/v1/event/502", """{"STATUS":"OK","EVENT":{"eventName":"Alps GP","organizer":"RC Alps","hostName":"Host",
            "block":"B","startDate":"2026-04-01","endDate":"2026-04-02","notification":"info@alps.test","registrationEnabled":true,"entryFee":"40","currency":"CHF"}}""")
            .on("GET /rest/v1/event/501", """{"STATUS":"ERROR"}""")
            .on("GET /en/report/501", eventPage)
        val rest = repository.getEventMetadata("502")!!
        // contactEmail is taken from the "notification" field, and fee and currency stay separate
        // fields.
        assertEquals(listOf("Alps GP", "RC Alps", "info@alps.test", "40 CHF"), listOf(rest.eventName, rest.organizer, rest.contactEmail, "${rest.entryFee} ${rest.currency}"))
        assertTrue(rest.registrationEnabled)

        val page = repository.getEventMetadata("501")!!
        // "12.03 – 14.03.2026" is split at the dash, and the start date borrows the end's year,
        // giving 12.03.2026.
        assertEquals(listOf("Swiss Cup", "12.03.2026", "14.03.2026"), listOf(page.eventName, page.startDate, page.endDate))
        // Unlike getEventReports, the page metadata lists every option name, "All" included.
        assertEquals(listOf("Buggy", "All"), page.classes)
        assertEquals(null, repository.getEventMetadata("503"))
    }

    @Test
    fun sectionTabsReadTheirReportsFromTheSectionPage() = runBlocking {
        // The section page for class 11 holds one link per pane. Its rankings pane also links a
        // report of class 12, which must not be returned for class 11.
        site.on("GET /en/report/501/11", """
            <section data-pane="groups"><div class="module-card" data-href="/en/report/501/11?reportKey=20&reportType=groups"><h3>Grids</h3></div></section>
            <section data-pane="rankings"><button data-href="/en/report/501/11?reportKey=21&reportType=ranking">Ranking</button>
              <button data-href="/en/report/501/12?reportKey=29&reportType=ranking">Other class</button></section>
            <section data-pane="schedules"><div class="schedule-day" data-href="/en/report/501/11?reportKey=22&reportType=schedule" data-schedule-date="Sat 14"></div></section>""")
            .on("GET /en/report/501/11?reportKey=20", ajax("""<h2>Final grids</h2><h3>Group A</h3><table class="report-group-table">
                <tr><th>Pos</th><th>No.</th><th>Driver</th><th>Transponder 1</th><th>Transponder 2</th></tr>
                <tr><td>1</td><td>7</td><td>Ana Lopes</td><td>1234</td><td>5678</td><td data-label="Country"><img alt="Flag Spain"></td></tr></table>"""))
            .on("GET /en/report/501/11?reportKey=21", ajax("""<h2>Ranking</h2><table class="ranking-table"><thead><tr><th>R</th><th>No.</th><th>Driver</th><th>L</th>
                <th>Total</th><th>Best</th><th>Heat 1</th></tr></thead><tbody><tr><td>1</td><td>7</td><td>Ana Lopes</td><td>12</td><td>5:03.2</td><td>24.5</td><td>12/5:03</td></tr>
                <tr class="ranking-heat-details-row"><td><table class="ranking-heat-table"><tbody><tr class="is-counted"><td data-label="Heat">1</td>
                <td data-label="L">12</td><td data-label="Total">5:03.2</td></tr></tbody></table></td></tr></tbody></table>"""))
            .on("GET /en/report/501/11?reportKey=22", ajax("""<table class="report-schedule-table"><tbody><tr><td data-label="Start">09:00</td>
                <td data-label="End">09:05</td><td data-label="Class">Buggy</td><td data-label="Group">A</td><td data-label="Heat">1</td></tr></tbody></table>"""))
            .on("GET /en/report/501/11?reportKey=100&reportType=participants", ajax("""<table class="report-participants-table">
                <tr><th>No.</th><th>Driver</th><th>Club</th><th>Country</th><th>Transponder 1</th><th>Transponder 2</th></tr>
                <tr><td>7</td><td>Ana Lopes</td><td>RC Bern</td><td><img src="/flags/es.png"></td><td>1234</td><td>5678</td></tr><tr><td></td><td></td></tr></table>"""))

        val grids = repository.getGroupArrangements("501", "11").single()
        // reportType comes from the link's query, the title from the h2, and the group name from
        // the h3.
        assertEquals(listOf("groups", "Final grids", "Group A"), listOf(grids.reportType, grids.title, grids.groups.single().name))
        assertEquals(GridDriver("1", "7", "Ana Lopes", "1234", "5678", "Spain"), grids.groups.single().drivers.single())

        val ranking = repository.getRankings("501", "11").single()
        val row = ranking.rows.single()
        assertEquals(listOf("1", "7", "Ana Lopes", "12", "5:03.2", "24.5"), listOf(row.rank, row.carNumber, row.driver, row.lapsOrPoints, row.total, row.best))
        // heats holds the summary cell first, then the detail row rendered as "label value" pairs
        // joined by " · ".
        assertEquals(listOf("Heat 1" to "12/5:03", "Heat 1" to "L 12 · Total 5:03.2"), row.heats)
        assertTrue(row.heatDetails.single().counted)

        val day = repository.getSchedules("501", "11").single()
        assertEquals("Sat 14", day.title)
        // The second field joins heat and group, giving "1 · A", while the title comes from
        // data-schedule-date.
        assertEquals(ScheduleItem("09:00", "1 · A", "09:05", "Buggy", "A", "1"), day.items.single())

        // The country is read from the flag file name: "/flags/es.png" becomes "ES". Both
        // transponders are listed, and the first also fills the single transponder field.
        assertEquals(listOf(Participant("7", "Ana Lopes", "1234", "RC Bern", "ES", listOf("1234", "5678"))),
            repository.getParticipants("501", "11"))
    }

    @Test
    fun lapByLapSplitsTheResultAndLapTables() = runBlocking {
        // The result table has a header row and a row with the single cell "x", and neither
        // becomes a result. In the lap table, columns are keyed by car number, and the row
        // numbered 0 holds start times rather than a lap.
        site.on("GET /en/report/501/11?reportKey=7&reportType=2", ajax("""
            <table class="run-result-table"><tr><th>Pos</th></tr><tr><td>1</td><td>7</td><td>Ana Lopes</td><td>12</td><td>5:03.200</td><td>24.500</td></tr><tr><td>x</td></tr></table>
            <table class="run-lap-table"><tr><th>Lap</th><th>7</th><th>9</th></tr><tr><td>1</td><td>1(-2) 25.100</td><td></td></tr>
            <tr><td>2</td><td>24.500</td><td>0:00:26.000</td></tr><tr><td>0</td><td>3.2</td><td>4</td></tr></table>"""))
        val matrix = repository.getLapByLap("501", "11", "7", "2")
        // "5:03.200" is read as minutes and seconds, 5 × 60 + 3.2 = 303.2, and "24.500" becomes
        // 24.5.
        assertEquals(listOf(RunResult(1, "7", "Ana Lopes", 12, 303.2, 24.5, "")), matrix.results)
        // "1(-2) 25.100" keeps only the time, 25.1. "0:00:26.000" becomes 26.0. Car 9's empty
        // first cell adds no lap, so car 9 has a single entry.
        assertEquals(mapOf("7" to listOf(25.1, 24.5), "9" to listOf(26.0)), matrix.lapsByDriver)
        // The lap-0 row is kept apart as each car's start time: 3.2 for car 7 and 4.0 for car 9.
        assertEquals(mapOf("7" to 3.2, "9" to 4.0), matrix.arranqueSecPorPiloto)
    }

    @Test
    fun everlapsEventsComeFromThePortal() = runBlocking {
        // For "ev-12" the numeric id 12 is sent to the portal. Category desc "Rotax" and suffix
        // "Senior" make the class name, and category id 3 is the class id.
        site.on("POST /api/frontend/event/12", """{"eventId":12,"title":"Kart Trophy","organizer":"Kart Club","location":"Lisboa",
            "fromdate":"2026-05-03T09:00:00+01:00","categories":[{"id":3,"desc":"Rotax","name":"R","suffix":"Senior",
            "inscriptions":[{"name":"Rui","surname":"Costa","nick":"","club":"KCL","country":"PT"}]}]}""")
            .on("POST /api/res/12?l=en", """{"races":[{"id":3,"desc":"Rotax","name":"R","children":[{"id":1,"name":"Qualifying","path":"3/q","results":0,
            "children":[{"id":2,"name":"Heat 1","path":"3/q/1/1","results":5,"children":[]}]}]}]}""")
            .on("POST /api/res/12/3/q/1/1", """{"drivers":[{"carnumber":"9","name":"Rui","surname":"Costa","laps":11,"time":300000,"fastest":26000,
            "lapsdetail":[{"t":27000},{"t":0}]},{"carnumber":"4","nick":"Zé","laps":12,"time":301000,"fastest":25000,"discarded":true}]}""")

        val reports = repository.getEventReports("ev-12")
        assertEquals(listOf(RaceClass("3", "Rotax Senior")), reports.classes)
        // The portal gives one report per class, of type "everlaps" with an empty key.
        assertEquals(listOf(ReportRef("3", "", "everlaps", "Rotax Senior")), reports.reports)
        // An inscription has no car number or transponder, so those fields stay empty and the name
        // is first name plus surname.
        assertEquals(listOf(Participant("", "Rui Costa", "", "KCL", "PT")), repository.getParticipants("ev-12", "3"))
        // startDate keeps the portal's fromdate string unchanged.
        assertEquals(listOf("Kart Trophy", "Kart Club", "2026-05-03T09:00:00+01:00"),
            repository.getEventMetadata("ev-12")!!.let { listOf(it.eventName, it.organizer, it.startDate) })

        val group = repository.getReportHierarchy("ev-12", "3").single().groups.single()
        // The heat's path "3/q/1/1" loses the class prefix "3/" to become the run key "q/1/1". The
        // node with results 0 becomes the phase, and the heat with results 5 becomes the run.
        assertEquals(listOf(RunReportEntry("3", "q/1/1", "everlaps", "Heat 1", RunStatus.AVAILABLE)), group.runs)

        val matrix = repository.getLapByLap("ev-12", "3", "q/1/1", "everlaps")
        // Zé, with 12 laps to Rui's 11, is placed first although listed second. Milliseconds
        // become seconds, so 301000 is 301.0 and 25000 is 25.0. Zé's nick stands in for a name,
        // and "discarded" shows as "Descartado".
        assertEquals(listOf(RunResult(1, "4", "Zé", 12, 301.0, 25.0, "Descartado"), RunResult(2, "9", "Rui Costa", 11, 300.0, 26.0, "")), matrix.results)
        // Everlaps laps are keyed by driver name, not car number, and the zero lap time is
        // dropped, leaving [27.0].
        assertEquals(listOf(27.0), matrix.lapsByDriver["Rui Costa"])
        // The portal exposes no rankings, so the list is empty.
        assertTrue(repository.getRankings("ev-12", "3").isEmpty())
    }
}
