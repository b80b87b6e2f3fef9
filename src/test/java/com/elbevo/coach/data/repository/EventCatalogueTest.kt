/*
 * Runs EventRepository against TimingSite, which points every outside host at one MockWebServer
 * and answers by longest route prefix. Site listings arrive as AJAX replies built with ajax(),
 * while the home-events route and the live race list supply portal events. The tests check the
 * POST bodies and headers sent and how cards are parsed. They also check how portal events merge
 * into the archive and live lists, how totals add up, and how countries, championships and
 * organizers are read.
 */
package com.elbevo.coach.data.repository

import com.elbevo.coach.data.TimingSite
import com.elbevo.coach.data.TimingSite.Companion.ajax
import com.elbevo.coach.data.remote.ElbeVoHttpApi
import com.elbevo.coach.data.remote.LiveStatus
import com.elbevo.coach.data.remote.everlaps.EverlapsLiveClient
import com.elbevo.coach.data.remote.everlaps.EverlapsPortalApi
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventCatalogueTest {
    /**
     * Declared before repository, so the outside hosts already point at the mock server before
     * anything in the repository runs.
     */
    private val site = TimingSite()
    private val repository = EventRepository(
        ElbeVoHttpApi(), EverlapsPortalApi(minIntervalMs = 0), EverlapsLiveClient(),
    )

    @After fun close() = site.close()

    /**
     * Builds one site event card: the id comes from the report link, the organizer id from the
     * organizers link, and badge goes after the country so live or pending markers can be added.
     */
    private fun card(id: String, name: String, month: String, badge: String = "") = """
        <article class="event-card"><h2 class="event-title"><a href="/en/report/$id">$name</a></h2>
        <div class="event-meta"><a href="/en/organizers/77">RC Bern</a><span>Location: Bern</span></div>
        <span class="badge country">Switzerland</span>$badge
        <div class="date-box from"><span class="date-day">12</span><span class="date-month">$month</span><span class="date-year">2026</span></div></article>"""

    /**
     * Portal home-events reply: one current event with live timing on liveversion 7, and one
     * earlier event without live timing.
     */
    private val home = """{"currentEvents":[{"eventid":12,"title":"Kart Live","track":"Lisboa","fromdate":"2026-06-01T09:00:00+01:00","livetiming":true,"liveversion":7}],
        "nextEvents":[],"previousEvents":[{"eventid":13,"title":"Kart Trophy","track":"Porto","fromdate":"2026-05-03T09:00:00+01:00","livetiming":false,"liveversion":7}]}"""

    @Test
    fun pagesSendSearchAndCountriesAndCarryOnlyElbeVoCards() = runBlocking {
        site.on("POST /en/upcoming", ajax(card("501", "Swiss Cup", "Mar"), count = 31))
            .on("POST /api/frontend/events/home-events", home)
        // Page 2 goes into the query string as pId=2, while the search text and countries go into
        // the form body.
        val (events, total) = repository.getEvents("upcoming", page = 2, query = "kart live", countryIds = listOf(3, 7))

        val sent = site.request("POST /en/upcoming?pId=2")
        // Spaces in the search are form-encoded as plus signs, and each country id repeats the
        // country key.
        assertEquals("cType=json&ajax=true&dFi=kart+live&country=3&country=7", sent.body.readUtf8())
        assertEquals("XMLHttpRequest", sent.getHeader("X-Requested-With"))
        val card = events.single()
        assertEquals(listOf("501", "Swiss Cup", "RC Bern", "77", "Bern", "Switzerland", "12", "Mar", "2026"),
            listOf(card.eventId, card.name, card.organizer, card.organizerId, card.location, card.country, card.dayFrom, card.monthFrom, card.yearFrom))
        // Portal cards join page 0 only, but their count stays in every page's total.
        assertEquals(32, total)
    }

    @Test
    fun firstArchivePageMergesEverlapsCardsNewestFirst() = runBlocking {
        site.on("POST /en/archive", ajax(card("501", "Swiss Cup", "Mar"), count = 1))
            .on("POST /api/frontend/events/home-events", home)
        // The defaults mean page 0, with no search and no countries.
        val (events, total) = repository.getEvents("archive")

        // The portal event gets an ev- prefix and comes first because its May date is newer than
        // the site card's March.
        assertEquals(listOf("ev-13", "501"), events.map { it.eventId })
        // The portal's ISO date is split into a zero-padded day, a month name and a year, the same
        // fields the site cards fill.
        assertEquals(listOf("03", "Mai", "2026"), events[0].let { listOf(it.dayFrom, it.monthFrom, it.yearFrom) })
        // 1 from RECORDCOUNT plus the one portal archive event.
        assertEquals(2, total)
        // With no countries selected, the body ends with country=-.
        assertEquals("country=-", site.request("POST /en/archive?pId=0").body.readUtf8().substringAfterLast('&'))
    }

    @Test
    fun liveSectionKeepsOnlyWhatTransmitsNow() = runBlocking {
        // Only the card with the live badge may remain; the live-pending one must be dropped.
        site.on("POST /en/live", ajax(card("501", "On air", "Mar", """<span class="badge live">Live</span>""") +
            card("502", "Later", "Mar", """<span class="badge live-pending">Soon</span>"""), count = 2))
            .on("POST /api/frontend/events/home-events", home)
            .on("GET /live7/api/races", """[{"id":12},{"id":"40"}]""")
        // The portal's liveversion 7 fills the %s of the live host, which is why races are served
        // under /live7; event 12 is listed there, so it counts as live.
        val (events, total) = repository.getEvents("live")

        // The portal live event comes before the site card, and 502 with its pending badge is
        // gone.
        assertEquals(listOf("ev-12", "501"), events.map { it.eventId })
        assertTrue(events.all { it.liveStatus == LiveStatus.LIVE })
        assertEquals(2, total)
    }

    @Test
    fun emptyPageAndFailingPortalGiveAnEmptyList() = runBlocking {
        // No home-events route is set, so the portal request gets TimingSite's 404; with an empty
        // DATA string the result is an empty list and 0.
        site.on("POST /en/archive", """{"DATA":""}""")
        assertEquals(emptyList<Any>() to 0, repository.getEvents("archive"))
    }

    @Test
    fun countryListIsDistinctSortedAndNumericOnly() = runBlocking {
        // The duplicate 7 and the non-numeric "-" entry must both be dropped.
        site.on("GET /en/upcoming", """
            <label class="country-multiselect__option"><input name="country" value="7"><span>Spain</span></label>
            <label class="country-multiselect__option"><input name="country" value="3"><span>Austria</span></label>
            <label class="country-multiselect__option"><input name="country" value="7"><span>Spain</span></label>
            <label class="country-multiselect__option"><input name="country" value="-"><span>All</span></label>""")
        // The countries come back in ascending order, 3 before 7, each once.
        assertEquals(listOf(3 to "Austria", 7 to "Spain"), repository.getCountries("upcoming").map { it.id to it.name })
    }

    @Test
    fun championshipsAndTheirRanking() = runBlocking {
        // The second card has no report URL and so no id; it must be left out.
        site.on("POST /en/championship", ajax("""
            <article class="championship-card"><h2>Swiss Series</h2><div class="event-info"><div><p>Organizer: SRCCA</p></div></div>
            <div class="event-meta"><span>6 events</span></div><span class="badge country">CH</span><span class="badge open">Open</span>
            <span class="badge report">Report</span><button data-report-url="/rest/v1/championship/44?pLa=en">Ranking</button></article>
            <article class="championship-card"><h2>No id</h2></article>""", count = 9))
            .on("GET /rest/v1/championship/44", """<h1>Swiss Series 2026</h1>
            <table class="championship-ranking-table"><tbody><tr><td>1</td><td>Bern GP</td><td>12.03.2026</td><td>yes</td><td>yes</td></tr></tbody></table>
            <table class="championship-ranking-table"><tbody><tr><td>1</td><td>7</td><td>Ana Lopes</td><td>98</td><td>1</td><td>6</td></tr><tr><td>-</td></tr></tbody></table>""")
        // Page 1 goes in the query string as pId=1, and the season follows the search text in the
        // body.
        val (list, total) = repository.listChampionships(page = 1, query = "swiss", season = 2026)
        assertEquals("cType=json&ajax=true&dFi=swiss&season=2026", site.request("POST /en/championship?pId=1").body.readUtf8())
        val c = list.single()
        // The id 44 comes from data-report-url, and the organizer loses its "Organizer:" label.
        assertEquals(listOf("44", "Swiss Series", "SRCCA", "6 events", "CH"), listOf(c.championshipId, c.name, c.organizer, c.eventsMeta, c.country))
        // With the open and report badges present, both flags are true.
        assertTrue(c.isActive && c.hasRanking)
        // The total is RECORDCOUNT 9, not the one card kept.
        assertEquals(9, total)

        // The ranking is fetched from the path given in data-report-url.
        val ranking = repository.getChampionshipRanking("44")
        assertEquals("Swiss Series 2026", ranking.title)
        // The first ranking table lists events, and the second lists pilots.
        assertEquals("Bern GP", ranking.events.single().name)
        // A row holding only "-" still yields an entry, with rank 0 and an empty pilot.
        assertEquals(listOf(1 to "Ana Lopes", 0 to ""), ranking.rankings.map { it.rank to it.pilot })
    }

    @Test
    fun organizersAndTheirDetail() = runBlocking {
        // The "3. " before the name must be dropped, and the country comes from the flag image's
        // file name.
        site.on("POST /en/organizers", ajax("""
            <article class="host-card"><div class="host-info"><h2><a href="/en/organizers/77">3. RC Bern</a></h2></div>
            <div class="host-country"><img src="/img/flags/ch.png"></div><div class="host-meta"><span>City: Bern</span><span>Events: 14</span></div></article>""", count = 40))
            .on("GET /en/organizers/77", """<div class="host-detail-header"><h1>RC Bern</h1></div>
            <div class="host-info-grid"><div class="info-item"><strong>Organization:</strong><span class="info-value">Verein</span></div>
            <div class="info-item">Location: Bern</div><div class="info-item">Track type: Offroad</div><div class="info-item">ElbeVo events: 14</div></div>
            <a href="mailto:info@rcbern.test">info@rcbern.test</a>
            <table class="host-history-table"><tr><th>Date</th></tr><tr><td>12.03.2026</td><td><a href="/en/report/501">Swiss Cup</a></td><td>Bern</td></tr></table>
            <div class="championship-row">Swiss Series</div>""")
        val (organizers, total) = repository.listOrganizers(countryIds = listOf(5))
        val o = organizers.single()
        // The city and event count are read from their labelled spans, and the country "ch" from
        // the flag image name.
        assertEquals(listOf("77", "RC Bern", "ch", "Bern"), listOf(o.organizerId, o.name, o.country, o.city))
        // 14 is the card's event count; 40 is RECORDCOUNT.
        assertEquals(14 to 40, o.eventsCount to total)

        // Detail fields come from labelled info items, some with a strong label and some as plain
        // "Label: value" text.
        val d = repository.getOrganizerDetail("77")
        assertEquals(listOf("77", "RC Bern", "Verein", "Bern", "Offroad", "14"), listOf(d.organizerId, d.name, d.organization, d.location, d.trackType, d.elbeVoEvents))
        // The history table's header row is skipped, and the single event's id comes from its
        // report link.
        assertEquals("501", d.events.single().eventId)
        // Contacts are taken from mailto links.
        assertEquals(listOf("info@rcbern.test"), d.contacts)
        assertEquals(listOf("Swiss Series"), d.championships)
    }
}
