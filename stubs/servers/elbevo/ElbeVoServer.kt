/*
 * Stand-in, not the app: the ElbeVo timing site (https://www.elbevo.ch and its websocket
 * wss://www.elbevo.ch/websocket), which can't be reached here. It serves, on 127.0.0.1, the
 * pages, AJAX replies, REST replies and live frames the app reads, rendered from the data set in
 * ElbeVoData.kt with the selectors and keys of the app's parsers; OkHttp's MockWebServer does the
 * serving. pointApp() sets the app's OutsideHosts at it.
 */
package stubs.elbevo

import com.elbevo.coach.data.remote.OutsideHosts
import java.net.InetAddress
import java.net.URLDecoder
import java.text.Normalizer
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.jsoup.nodes.Entities
import stubs.timing.Heat
import stubs.timing.clock
import stubs.timing.hms
import stubs.timing.seconds

class ElbeVoServer(private val now: () -> Long = System::currentTimeMillis) {
    private val races = ElbeVoRaces(now)
    private val server = MockWebServer()
    private val ticker = Executors.newSingleThreadScheduledExecutor { Thread(it, "elbevo-stand-in").apply { isDaemon = true } }

    /**
     * Both addresses use plain http and ws on the loopback port chosen at start(), while the site
     * itself is served over https and wss, so the app must accept unencrypted connections while it
     * points at this server.
     */
    val baseUrl: String get() = "http://127.0.0.1:${server.port}"
    val webSocketUrl: String get() = "ws://127.0.0.1:${server.port}/websocket"

    /** Starts on a free port of 127.0.0.1. */
    fun start(): ElbeVoServer = apply {
        server.dispatcher = Site()
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun stop() {
        ticker.shutdownNow()
        server.shutdown()
    }

    /** Points the app's outside-host setting at this stand-in. */
    fun pointApp() {
        OutsideHosts.elbevo = baseUrl
        OutsideHosts.elbevoWebSocket = webSocketUrl
    }

    private inner class Site : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val url = request.requestUrl ?: return notFound()
            val seg = url.pathSegments
            val form = if (request.method == "POST") parseForm(request.body.readUtf8()) else emptyList()
            fun field(name: String) = form.firstOrNull { it.first == name }?.second
            val page = url.queryParameter("pId")?.toIntOrNull() ?: 0
            val query = field("dFi")
            val countries = form.filter { it.first == "country" && it.second != "-" }.mapNotNull { it.second.toIntOrNull() }
            return when {
                seg == listOf("websocket") -> MockResponse().withWebSocketUpgrade(Feed())
                seg.size == 2 && seg[0] == "en" && seg[1] in SECTIONS && request.method == "POST" ->
                    listed(eventsIn(seg[1]).filter { e ->
                        matches("${e.name} ${e.organizer.name} ${e.organizer.city}", query) &&
                            (countries.isEmpty() || e.organizer.country.id in countries)
                    }, page) { e, _ -> eventCard(e) }
                seg.size == 2 && seg[0] == "en" && seg[1] in SECTIONS -> html(countryPicker())
                seg == listOf("en", "organizers") ->
                    listed(ORGANIZERS.filter { o ->
                        matches("${o.name} ${o.city}", query) && (countries.isEmpty() || o.country.id in countries)
                    }, page, ::hostCard)
                seg == listOf("en", "championship") ->
                    listed(CHAMPIONSHIPS.filter { c ->
                        matches("${c.name} ${c.organizer.name}", query) &&
                            (field("season") == null || field("season") == season(c).toString())
                    }, page) { c, _ -> championshipCard(c) }
                seg.size == 3 && seg[0] == "en" && seg[1] == "organizers" ->
                    ORGANIZERS.firstOrNull { it.id.toString() == seg[2] }?.let { html(organizerPage(it)) } ?: notFound()
                seg.size == 3 && seg[0] == "en" && seg[1] == "report" -> {
                    val e = EVENTS.firstOrNull { it.id.toString() == seg[2] } ?: return notFound()
                    val s = e.sections.firstOrNull { it.id.toString() == field("reportClass") } ?: e.sections.first()
                    html(eventPage(s, withPanes = false))
                }
                seg.size == 4 && seg[0] == "en" && seg[1] == "report" -> {
                    val s = EVENTS.firstOrNull { it.id.toString() == seg[2] }?.sections?.firstOrNull { it.id.toString() == seg[3] }
                        ?: return notFound()
                    if (url.queryParameter("ajax") != "true") return html(eventPage(s, withPanes = true))
                    val key = url.queryParameter("reportKey")?.toIntOrNull() ?: return notFound()
                    val report = report(s, key, url.queryParameter("reportType").orEmpty()) ?: return notFound()
                    json(buildJsonObject {
                        put("DATA", JsonArray(listOf(JsonPrimitive(report.first))))
                        put("RECORDCOUNT", JsonArray(listOf(JsonPrimitive(report.second))))
                    }.toString())
                }
                seg.size == 4 && seg[0] == "rest" && seg[2] == "event" -> json(eventRest(seg[3]))
                seg.size == 4 && seg[0] == "rest" && seg[2] == "championship" ->
                    CHAMPIONSHIPS.firstOrNull { it.id.toString() == seg[3] }?.let { html(championshipRanking(it)) } ?: notFound()
                else -> notFound()
            }
        }
    }

    // ── Lists ─────────────────────────────────────────────────────────

    private fun eventsIn(section: String): List<Event> = when (section) {
        "live" -> EVENTS.filter { races.isOn(it) }.sortedBy { races.from(it) }
        "upcoming" -> EVENTS.filter { races.from(it).isAfter(races.today()) }.sortedBy { races.from(it) }
        else -> EVENTS.filter { races.to(it).isBefore(races.today()) }.sortedByDescending { races.from(it) }
    }

    /** One page of [items] as the site's AJAX list reply: an HTML fragment each, and the total. */
    private fun <T> listed(items: List<T>, page: Int, card: (T, Int) -> String): MockResponse = json(buildJsonObject {
        val shown = items.withIndex().drop(page * PAGE_SIZE).take(PAGE_SIZE)
        put("DATA", JsonArray(shown.map { (i, item) -> JsonPrimitive(card(item, i)) }))
        put("RECORDCOUNT", JsonArray(listOf(JsonPrimitive(items.size))))
    }.toString())

    private fun eventCard(e: Event): String {
        val from = races.from(e)
        val badge = when {
            !races.isOn(e) -> ""
            races.runningHeat(e) != null -> """<span class="badge live">Live</span>"""
            else -> """<span class="badge live-pending">Today</span>"""
        }
        return """<article class="event-card"><div class="date-box from">""" +
            """<span class="date-day">${from.dayOfMonth}</span><span class="date-month">${from.format(MONTH)}</span>""" +
            """<span class="date-year">${from.year}</span></div><div class="event-info">""" +
            """<h2 class="event-title"><a href="/en/report/${e.id}">${esc(e.name)}</a></h2><div class="event-meta">""" +
            """<a href="/en/organizers/${e.organizer.id}">${esc(e.organizer.name)}</a><span>Location: ${esc(e.organizer.city)}</span>""" +
            """</div></div><span class="badge country">${e.organizer.country.name}</span>$badge</article>"""
    }

    /** [index] counts from the first organizer of the whole list. */
    private fun hostCard(o: Organizer, index: Int): String =
        """<article class="host-card"><div class="host-country"><img src="/img/flags/${o.country.iso.lowercase()}.png" alt="${o.country.name}"></div>""" +
            """<div class="host-info"><h2><a href="/en/organizers/${o.id}">${index + 1}. ${esc(o.name)}</a></h2>""" +
            """<div class="host-meta"><span>City: ${esc(o.city)}</span><span>Events: ${EVENTS.count { it.organizer === o }}</span></div></div></article>"""

    private fun season(c: Championship) = races.from(c.events.first()).year

    private fun championshipCard(c: Championship): String {
        val open = c.events.any { !races.to(it).isBefore(races.today()) }
        val ranked = c.events.any { races.processed(c, it) }
        return """<article class="championship-card"><div class="event-info"><h2>${esc(c.name)}</h2>""" +
            """<div><p>Organizer: ${esc(c.organizer.name)}</p></div></div>""" +
            """<div class="event-meta"><span>Season ${season(c)} · ${c.events.size} events</span></div>""" +
            """<span class="badge country">${c.organizer.country.name}</span>""" +
            (if (open) """<span class="badge open">Open</span>""" else "") +
            (if (ranked) """<span class="badge report">Ranking</span>""" else "") +
            """<button data-report-url="/rest/v1/championship/${c.id}?pLa=en">Ranking</button></article>"""
    }

    private fun countryPicker(): String = page(
        """<div class="country-multiselect">""" + COUNTRIES.joinToString("") {
            """<label class="country-multiselect__option"><input type="checkbox" name="country" value="${it.id}"><span>${it.name}</span></label>"""
        } + "</div>"
    )

    // ── Event, section and reports ────────────────────────────────────

    private fun href(s: Section, key: Int, type: String) = "/en/report/${s.event.id}/${s.id}?reportKey=$key&amp;reportType=$type"

    private fun eventPage(s: Section, withPanes: Boolean): String {
        val e = s.event
        val from = races.from(e)
        val to = races.to(e)
        val dates = if (e.days == 1) to.format(DAY) else "${from.format(SHORT)} – ${to.format(DAY)}"
        val state = when {
            races.runningHeat(e) != null -> "live"
            races.isOn(e) -> "today"
            from.isAfter(races.today()) -> "upcoming"
            else -> "finished"
        }
        val phases = PROGRAM.indices.groupBy { PROGRAM[it].first }
        var body = """<section class="event-header"><h1>${esc(e.name)}</h1><div class="event-meta"><span>$dates</span>""" +
            """<span>${esc(e.organizer.name)}</span></div><span class="event-state event-state--$state">$state</span></section>""" +
            """<form method="post"><select id="reportClass" name="reportClass">""" +
            e.sections.joinToString("") { """<option value="${it.id}"${if (it === s) " selected" else ""}>${esc(it.cls.name)}</option>""" } +
            """</select></form><section data-pane="runs"><div class="run-accordion">""" +
            phases.entries.joinToString("") { (phase, heats) ->
                """<details class="phase" open><summary><span class="phase__title"><strong>$phase</strong><em>${heats.size} heats</em></span>""" +
                    chip(heats.map { races.state(s, it) }) + "</summary>" +
                    heats.groupBy { PROGRAM[it].second }.entries.joinToString("") { (group, inGroup) ->
                        """<details class="group"><summary><span class="group__title"><strong>$group</strong><small>${s.cls.entries.size} drivers</small></span>""" +
                            chip(inGroup.map { races.state(s, it) }) + """</summary><div class="run-list">""" +
                            inGroup.joinToString("") { h ->
                                """<button class="run-button" data-href="${href(s, h + 1, "run")}"><span class="run-button__copy">""" +
                                    """<strong>${PROGRAM[h].third}</strong></span>${chip(listOf(races.state(s, h)))}</button>"""
                            } + "</div></details>"
                    } + "</details>"
            } + "</div></section>" +
            """<button data-href="${href(s, 100, "participants")}"><strong>Participants</strong></button>"""
        if (withPanes) {
            body += """<section data-pane="groups">""" + phases.keys.withIndex().joinToString("") { (i, phase) ->
                """<div class="module-card" data-href="${href(s, 200 + i, phase.lowercase())}"><h3>$phase groups</h3></div>"""
            } + """</section><section data-pane="rankings"><div class="module-card" data-href="${href(s, 300, "qualifying")}">""" +
                """<h3>Qualifying ranking</h3></div>""" +
                (if (finalsDone(s)) """<div class="module-card" data-href="${href(s, 301, "finals")}"><h3>Finals ranking</h3></div>""" else "") +
                """</section><section data-pane="schedules">""" +
                (0 until e.days).joinToString("") { d ->
                    val day = from.plusDays(d.toLong())
                    """<div class="schedule-day" data-href="${href(s, 401 + d, "schedule")}" data-schedule-date="${day.format(WEEKDAY)}">""" +
                        """<span class="schedule-day__day">${day.dayOfMonth}</span><span class="schedule-day__month">${day.format(MONTH)}</span></div>"""
                } + "</section>"
        }
        return page(body)
    }

    private fun chip(states: List<RunState>): String {
        val state = when {
            RunState.RUNNING in states -> RunState.RUNNING
            RunState.DONE in states -> RunState.DONE
            else -> RunState.PLANNED
        }
        return """<span class="chip">${state.chip}</span>"""
    }

    /** The HTML of one AJAX report and its row count; null for an unknown report. */
    private fun report(s: Section, key: Int, type: String): Pair<String, Int>? = when {
        type == "participants" && key == 100 -> table(
            "report-participants-table", listOf("No.", "Driver", "Country", "Club", "Transponder"),
            s.cls.entries.map { listOf("${it.no}", esc(it.pilot.name), flag(it.pilot), esc(it.pilot.club), it.pilot.transponder) },
        ).let { "<h2>${esc(s.cls.name)} · Participants</h2>$it" to s.cls.entries.size }
        type == "run" && key - 1 in PROGRAM.indices -> runReport(s, key - 1)
        PROGRAM.map { it.first }.distinct().getOrNull(key - 200)?.lowercase() == type -> {
            val phase = PROGRAM.map { it.first }.distinct()[key - 200]
            val heats = PROGRAM.indices.filter { PROGRAM[it].first == phase }
            val groups = heats.groupBy { PROGRAM[it].second }
            "<h1>${esc(s.cls.name)} · $phase</h1>" + groups.entries.joinToString("") { (group, inGroup) ->
                val grid = races.heat(s, inGroup.first()).grid.map { it.first }
                "<article><header><h2>$group</h2></header>" + table(
                    "report-group-table", listOf("Pos", "No.", "Driver", "Transponder", "Country"),
                    grid.mapIndexed { i, e -> listOf("${i + 1}", "${e.no}", esc(e.pilot.name), e.pilot.transponder, flag(e.pilot)) },
                ) + "</article>"
            } to s.cls.entries.size
        }
        type == "qualifying" && key == 300 -> rankingReport(s, "Qualifying")
        type == "finals" && key == 301 && finalsDone(s) -> rankingReport(s, "Finals")
        type == "schedule" && key - 401 in 0 until s.event.days -> scheduleReport(s.event, key - 401)
        else -> null
    }

    private fun runReport(s: Section, h: Int): Pair<String, Int> {
        val rows = races.standings(s, h)
        val heat = races.heat(s, h)
        val result = table(
            "run-result-table", listOf("Pos", "No.", "Driver", "Laps", "Time", "Best", "Club"),
            rows.mapIndexed { i, r ->
                listOf("${i + 1}", "${r.who.no}", esc(r.who.pilot.name), "${r.laps.size}", if (r.laps.isEmpty()) "" else hms(r.total), r.best?.let(::seconds).orEmpty(), esc(r.who.pilot.club))
            },
        )
        // Lap by lap: a column per driver, a row per lap; each cell "position(change) lap time".
        val laps = (1..(rows.maxOfOrNull { it.laps.size } ?: 0)).joinToString("") { n ->
            fun place(row: Heat.Row<Entry>, lap: Int): Int =
                if (lap == 0) row.gridPos
                else rows.filter { it.laps.size >= lap }.sortedBy { it.crossing(lap) }.indexOf(row) + 1
            "<tr><td>$n</td>" + rows.joinToString("") { r ->
                if (r.laps.size < n) "<td></td>"
                else "<td>${place(r, n)}(${String.format(Locale.ROOT, "%+d", place(r, n) - place(r, n - 1))}) ${seconds(r.laps[n - 1])}</td>"
            } + "</tr>"
        }
        val lapTable = """<table class="run-lap-table"><tr><th>Lap</th>""" +
            rows.joinToString("") { "<th>${esc(it.who.pilot.name)}</th>" } + "</tr>$laps</table>"
        return "<h2>${esc(s.cls.name)} · ${PROGRAM[h].third} (${clock(heat.durationSec.toDouble())})</h2>$result$lapTable" to rows.size
    }

    /** The finals of [s] have all been run. */
    private fun finalsDone(s: Section) = PROGRAM.indices.filter { PROGRAM[it].first == "Finals" }.all { races.state(s, it) == RunState.DONE }

    /**
     * A phase's ranking. Qualifying counts the best heat (laps, then time); the finals add up the
     * places of every final as points (P), fewest first.
     */
    private fun rankingReport(s: Section, phase: String): Pair<String, Int> {
        val finals = phase == "Finals"
        val heatNames = PROGRAM.filter { it.first == phase }.indices.map { "Heat ${it + 1}" }
        val headers = listOf("Rank", "No.", "Driver", "Country") + (if (finals) listOf("P", "Points info") else listOf("L", "Total", "Best")) + heatNames
        val ranking = (if (finals) races.finalsRanking(s) else races.ranking(s)).filter { it.best != null }
        val body = ranking.withIndex().joinToString("") { (i, r) ->
            val best = r.best!!
            val counted = r.heats.indexOf(best)
            val cells = listOf("${i + 1}", "${r.entry.no}", esc(r.entry.pilot.name), flag(r.entry.pilot)) +
                (if (finals) listOf("${r.points.sumOf { it ?: 0 }}", r.points.filterNotNull().joinToString(" + "))
                else listOf("${best.laps.size}", hms(best.total), seconds(best.best ?: 0.0))) +
                r.heats.map { it?.let { row -> "${row.laps.size}/${hms(row.total)}" }.orEmpty() }
            val details = r.heats.withIndex().filter { it.value != null }.joinToString("") { (k, row) ->
                val laps = row!!.laps
                """<tr${if (finals || k == counted) " class=\"is-counted\"" else ""}><td data-label="Heat">${k + 1}</td><td data-label="L">${laps.size}</td>""" +
                    """<td data-label="Total">${hms(row.total)}</td><td data-label="Best">${seconds(row.best ?: 0.0)}</td>""" +
                    """<td data-label="Average">${seconds(row.total / laps.size.coerceAtLeast(1))}</td><td data-label="P">${r.points[k]}</td></tr>"""
            }
            "<tr>" + cells.joinToString("") { cell(it) } + "</tr>" +
                """<tr class="ranking-heat-details-row"><td colspan="${headers.size}"><table class="ranking-heat-table"><tbody>$details</tbody></table></td></tr>"""
        }
        return "<h1>${esc(s.cls.name)} · $phase ranking</h1>" +
            """<table class="ranking-table"><thead><tr>${headers.joinToString("") { "<th>$it</th>" }}</tr></thead><tbody>$body</tbody></table>""" to ranking.size
    }

    /** Day [d] of the event: qualifying on the first day, finals on the last, back to back from 09:00. */
    private fun scheduleReport(e: Event, d: Int): Pair<String, Int> {
        val slots = PROGRAM.indices.filter { h -> if (PROGRAM[h].first == "Finals") d == e.days - 1 else d == 0 }
            .flatMap { h -> e.sections.map { it to h } }
        var minute = 9 * 60
        val rows = slots.map { (s, h) ->
            val start = minute
            minute += s.cls.heatSec / 60 + 6
            listOf(hhmm(start), hhmm(start + s.cls.heatSec / 60 + 1), esc(s.cls.name), PROGRAM[h].second, PROGRAM[h].third, races.state(s, h).chip)
        }
        val labels = listOf("Start", "End", "Class", "Group", "Heat", "Comment")
        return """<table class="report-schedule-table"><thead><tr>${labels.joinToString("") { "<th>$it</th>" }}</tr></thead><tbody>""" +
            rows.joinToString("") { r -> "<tr>" + r.withIndex().joinToString("") { (i, v) -> """<td data-label="${labels[i]}">$v</td>""" } + "</tr>" } +
            "</tbody></table>" to rows.size
    }

    private fun eventRest(id: String): String {
        val e = EVENTS.firstOrNull { it.id.toString() == id } ?: return """{"STATUS":"ERROR","MESSAGE":"Event not found"}"""
        val from = races.from(e)
        return buildJsonObject {
            put("STATUS", "OK")
            putJsonObject("EVENT") {
                put("eventName", e.name)
                put("organizer", e.organizer.name)
                put("hostName", e.organizer.society)
                put("block", "${e.organizer.city}, ${e.organizer.country.name}")
                put("startDate", from.toString())
                put("endDate", races.to(e).toString())
                put("notification", "")
                put("registrationEnabled", from.isAfter(races.today()))
                put("registrationOpen", from.minusDays(60).toString())
                put("registrationClose", from.minusDays(3).toString())
                put("entryFee", e.fee)
                put("currency", e.currency)
            }
        }.toString()
    }

    // ── Organizers and championships ──────────────────────────────────

    private fun organizerPage(o: Organizer): String {
        val events = EVENTS.filter { it.organizer === o }.sortedByDescending { races.from(it) }
        fun item(label: String, value: String) =
            """<div class="info-item"><span class="info-label">$label</span><span class="info-value">${esc(value)}</span></div>"""
        return page(
            """<div class="host-detail-header"><h1>${esc(o.name)}</h1></div><div class="host-info-grid">""" +
                item("Organization", o.society) + item("Location", "${o.city}, ${o.country.name}") + item("Track", o.track) +
                item("elbeVo events", "${events.size}") + """</div><div class="host-contact"><a href="mailto:${o.email}">${o.email}</a></div>""" +
                """<table class="host-history-table"><thead><tr><th>Date</th><th>Event</th><th>Location</th></tr></thead><tbody>""" +
                events.joinToString("") {
                    """<tr><td>${races.from(it).format(DAY)}</td><td><a href="/en/report/${it.id}">${esc(it.name)}</a></td><td>${esc(o.city)}</td></tr>"""
                } + "</tbody></table>" +
                CHAMPIONSHIPS.filter { it.organizer === o }.joinToString("") { """<div class="host-event-row championship-row">${esc(it.name)}</div>""" }
        )
    }

    private fun championshipRanking(c: Championship): String {
        val standings = races.standings(c)
        return page(
            "<h1>${esc(c.name)} ${season(c)}</h1>" + table(
                "championship-ranking-table", listOf("#", "Event", "Date", "Processed", "Counted"),
                c.events.mapIndexed { i, e ->
                    val done = if (races.processed(c, e)) "Yes" else "No"
                    listOf("${i + 1}", esc(e.name), races.from(e).format(DAY), done, done)
                },
            ) + table(
                "championship-ranking-table", listOf("Rank", "No.", "Driver", "Points", "Locks", "Events"),
                standings.mapIndexed { i, (entry, points, count) -> listOf("${i + 1}", "${entry.no}", esc(entry.pilot.name), "$points", "0", "$count") },
            )
        )
    }

    // ── Live feed ─────────────────────────────────────────────────────

    /** After {"EventKey": id, ...}, one EVENT frame a second of the event's running heat. */
    private inner class Feed : WebSocketListener() {
        private var task: ScheduledFuture<*>? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {}

        override fun onMessage(webSocket: WebSocket, text: String) {
            val key = runCatching { Json.parseToJsonElement(text).jsonObject["EventKey"]?.jsonPrimitive?.content }.getOrNull()
            val event = EVENTS.firstOrNull { it.id.toString() == key } ?: return
            task?.cancel(false)
            task = ticker.scheduleAtFixedRate({
                races.runningHeat(event)?.let { (s, h) -> webSocket.send(frame(s, h)) }
            }, 0, 1, TimeUnit.SECONDS)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            task?.cancel(false)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            task?.cancel(false)
        }
    }

    private fun frame(s: Section, h: Int): String {
        val duration = s.cls.heatSec.toDouble()
        val t = races.elapsed(s, h)
        val rows = races.heat(s, h).at(t)
        val run = t.coerceIn(0.0, duration)
        return buildJsonObject {
            putJsonObject("EVENT") {
                put("VERSION", "1")
                put("KEY", s.event.id)
                put("TIMESTAMP", now())
                putJsonObject("CONFIG") {
                    put("RACEMODE", "rmTime"); put("STARTTYPE", "stGrid"); put("NROFBESTLAPS", 3); put("PITLOOP", 0)
                }
                putJsonObject("METADATA") {
                    put("NAME", s.event.name)
                    put("SECTION", s.cls.name)
                    put("SECTIONNAME", s.cls.name)
                    put("SECTIONKEY", s.id)
                    put("GROUP", PROGRAM[h].third)
                    put("GROUPKEY", h + 1)
                    put("DATE", races.today().format(DAY))
                    put("RACETIME", clock(duration))
                    put("CURRENTTIME", clock(run))
                    put("REMAININGTIME", clock(duration - run))
                    put("COUNTDOWN", if (t < 0) clock(-t) else "")
                    put("RACESTATE", if (t < 0) "rsNotStarted" else if (rows.all { it.finished }) "rsFinished" else "rsStarted")
                    put("PERCENTAGE", (run / duration * 100).toInt())
                }
                putJsonArray("DATA") {
                    rows.forEachIndexed { i, r ->
                        val p = r.who.pilot
                        val average = if (r.laps.isEmpty()) 0.0 else r.total / r.laps.size
                        addJsonObject {
                            put("COLOR", when { r.finished -> 4; r.lastLap -> 9; r.laps.isEmpty() -> 6; else -> 2 })
                            put("INDEX", i + 1)
                            put("VEHICLE", r.who.no); put("PILOTNUMBER", r.who.no)
                            put("PILOT", p.name); put("FIRSTNAME", p.first); put("LASTNAME", p.last)
                            put("TRANSPONDER", p.transponder); put("CLUB", p.club); put("COUNTRY", p.country.iso)
                            put("LAPS", r.laps.size)
                            put("LAPTIME", r.laps.lastOrNull()?.let(::seconds).orEmpty())
                            put("ABSOLUTTIME", if (r.laps.isEmpty()) "" else hms(r.total))
                            put("BESTTIME", r.best?.let(::seconds).orEmpty())
                            put("BESTTIMEN", if (r.laps.isEmpty()) "" else "${r.bestAt}")
                            put("MEDIUMTIME", if (r.laps.isEmpty()) "" else seconds(average))
                            put("STANDARDDEVIATION", if (r.laps.isEmpty()) "" else seconds(sqrt(r.laps.sumOf { (it - average) * (it - average) } / r.laps.size)))
                            put("DELAYTIMEFIRST", gap(r, rows.first()))
                            put("DELAYTIMEPREVIOUS", gap(r, rows.getOrNull(i - 1)))
                            put("POSITIONIMPROVEMENT", r.gridPos - (i + 1))
                        }
                    }
                }
            }
        }.toString()
    }

    /** "" for the car itself or before any lap; seconds on the same lap; "nL" laps down. */
    private fun gap(r: Heat.Row<Entry>, ahead: Heat.Row<Entry>?): String = when {
        ahead == null || ahead === r || r.laps.isEmpty() -> ""
        ahead.laps.size == r.laps.size -> seconds(r.total - ahead.total)
        else -> "${ahead.laps.size - r.laps.size}L"
    }

    private companion object {
        val SECTIONS = setOf("live", "upcoming", "archive")
        const val PAGE_SIZE = 2
        val MONTH: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM", Locale.ENGLISH)
        val DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")
        val SHORT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM")
        val WEEKDAY: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE dd.MM.", Locale.ENGLISH)

        fun parseForm(body: String): List<Pair<String, String>> = body.split('&').filter { it.isNotEmpty() }.map {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

        fun fold(s: String) = Normalizer.normalize(s.lowercase(Locale.ROOT), Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")

        /** Every word of [query] is found in [text], ignoring case and accents. */
        fun matches(text: String, query: String?) = query.orEmpty().split(' ').filter { it.isNotBlank() }.all { fold(it) in fold(text) }

        fun esc(s: String): String = Entities.escape(s)
        fun hhmm(minute: Int) = String.format(Locale.ROOT, "%02d:%02d", minute / 60, minute % 60)
        fun flag(p: Pilot) = """<img src="/img/flags/${p.country.iso.lowercase()}.png" alt="Flag ${p.country.name}">"""
        fun cell(v: String) = if (v.startsWith("<img")) """<td data-label="Country">$v</td>""" else "<td>$v</td>"

        fun table(cls: String, headers: List<String>, rows: List<List<String>>) =
            """<table class="$cls"><thead><tr>${headers.joinToString("") { "<th>$it</th>" }}</tr></thead><tbody>""" +
                rows.joinToString("") { r -> "<tr>" + r.joinToString("") { cell(it) } + "</tr>" } + "</tbody></table>"

        fun page(body: String) = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>elbeVo</title></head><body>$body</body></html>"
        fun html(body: String): MockResponse = MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(body)
        fun json(body: String): MockResponse = MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body)
        fun notFound(): MockResponse = MockResponse().setResponseCode(404).setBody("Not found")
    }
}
