/*
 * Stand-in, not the app: the Everlaps timing site, which can't be reached here - its portal
 * (https://everlaps.com, POST JSON endpoints) and its live hosts (https://live{N}.everlaps.com:
 * /api/races and the websocket /{eventId} with protobuf frames). One MockWebServer on 127.0.0.1
 * serves both; the live hosts sit under the path prefix /live{N}. Everything is computed from the
 * small data set below. pointApp() sets the app's OutsideHosts at it.
 */
package stubs.everlaps

import com.elbevo.coach.data.remote.OutsideHosts
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString.Companion.toByteString
import stubs.timing.Heat
import stubs.timing.Replay

private class Driver(val uid: Long, val name: String, val surname: String, val nick: String, val country: String, val club: String, val transponder: Long)

/** A driver in a category under a car number, with the lap times (s) its heats play in turn. */
private class Entry(val driver: Driver, val car: Int, vararg laps: Double) {
    val sheet = laps.toList()
}

private class Category(val id: Int, val desc: String, val name: String, val suffix: String?, val heatSec: Int, vararg entries: Entry) {
    val entries = entries.toList()
}

/** [running]: while the event is on, its last category's final is on track (replayed). */
private class EvEvent(
    val id: Int, val title: String, val organizer: String, val track: String, val startDay: Long, val days: Int,
    val liveVersion: Int, val running: Boolean, vararg categories: Category,
) {
    val categories = categories.toList()
}

/** Every category's heats: session, round, heat (the path under the category) and names. */
private class HeatSlot(val session: Int, val round: Int, val heat: Int, val phase: String, val roundName: String, val name: String)

private val SLOTS = listOf(
    HeatSlot(1, 1, 1, "Qualifying", "Round 1", "Heat 1"),
    HeatSlot(1, 2, 1, "Qualifying", "Round 2", "Heat 1"),
    HeatSlot(2, 1, 1, "Final", "Final", "A-Final"),
)

private val tiago = Driver(70011, "Tiago", "Rocha", "", "PT", "MZ Lisboa", 8812011)
private val marta = Driver(70012, "Marta", "Carvalho", "Martinha", "PT", "MZ Lisboa", 8812012)
private val diogo = Driver(70013, "Diogo", "Pinto", "", "PT", "RC Porto", 8812013)
private val pablo = Driver(70021, "Pablo", "García", "", "ES", "Club RC Madrid", 9934021)
private val lucia = Driver(70022, "Lucía", "Fernández", "", "ES", "Club RC Madrid", 9934022)
private val giulia = Driver(70031, "Giulia", "Bianchi", "", "IT", "ASD RC Torino", 6650031)
private val matteo = Driver(70032, "Matteo", "Conti", "Teo", "IT", "ASD RC Torino", 6650032)

private fun miniZ(id: Int) = Category(
    id, "Mini-Z", "MZ", "AWD", 120,
    Entry(tiago, 4, 6.12, 5.98, 6.05, 6.21, 5.94, 6.08),
    Entry(marta, 9, 6.01, 6.15, 5.97, 6.09, 6.03, 6.18),
    Entry(pablo, 14, 6.25, 6.07, 6.14, 6.02, 6.31, 6.11),
    Entry(giulia, 22, 6.19, 6.33, 6.08, 6.26, 6.12, 6.22),
)

private fun touring(id: Int) = Category(
    id, "1/10 Touring", "TC", "Modified", 240,
    Entry(diogo, 2, 12.84, 12.61, 12.77, 12.69, 12.92, 12.66),
    Entry(lucia, 6, 12.73, 12.88, 12.64, 12.81, 12.70, 12.95),
    Entry(matteo, 11, 12.98, 12.74, 12.86, 12.79, 13.05, 12.83),
)

private val EVENTS = listOf(
    EvEvent(9101, "Trofeo Primavera Mini-Z", "Mini-Z Clube de Lisboa", "Pista Indoor Lisboa", 0, 1, 7, true, miniZ(501)),
    EvEvent(9102, "Copa Ibérica 1/10 TC", "Club RC Madrid", "Circuito RC Jarama", 12, 2, 7, false, touring(502)),
    EvEvent(9090, "Winter Cup Torino", "ASD RC Torino", "Pista RC Torino", -40, 1, 0, false, miniZ(503), touring(504)),
)

class EverlapsServer(private val now: () -> Long = System::currentTimeMillis) {
    private val server = MockWebServer()
    private val ticker = Executors.newSingleThreadScheduledExecutor { Thread(it, "everlaps-stand-in").apply { isDaemon = true } }
    private val zone = ZoneId.systemDefault()
    private val day0 = day(now())
    private val epochMs = now()
    private val replays = java.util.concurrent.ConcurrentHashMap<Int, Replay<Entry>>()

    // Plain http on the loopback address, where the real portal is served over https.
    val baseUrl: String get() = "http://127.0.0.1:${server.port}"
    /** The live hosts, %s standing for the live version N. */
    val liveUrl: String get() = "$baseUrl/live%s"
    val liveSocketUrl: String get() = "ws://127.0.0.1:${server.port}/live%s"

    /** Starts on a free port of 127.0.0.1. */
    fun start(): EverlapsServer = apply {
        server.dispatcher = Site()
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun stop() {
        ticker.shutdownNow()
        server.shutdown()
    }

    /** Points the app's outside-host setting at this stand-in. */
    fun pointApp() {
        OutsideHosts.everlaps = baseUrl
        OutsideHosts.everlapsLive = liveUrl
        OutsideHosts.everlapsLiveSocket = liveSocketUrl
    }

    private fun day(ms: Long) = java.time.Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
    private fun startOf(e: EvEvent): LocalDate = day0.plusDays(e.startDay)
    private fun endOf(e: EvEvent): LocalDate = startOf(e).plusDays(e.days - 1L)
    private fun isOn(e: EvEvent) = day(now()).let { !it.isBefore(startOf(e)) && !it.isAfter(endOf(e)) }

    private enum class State { DONE, RUNNING, PLANNED }

    private fun state(e: EvEvent, c: Category, slot: Int): State = when {
        endOf(e).isBefore(day(now())) -> State.DONE
        !isOn(e) || !e.running -> State.PLANNED
        else -> {
            val flat = e.categories.indexOf(c) * SLOTS.size + slot
            val live = e.categories.size * SLOTS.size - 1
            if (flat < live) State.DONE else if (flat == live) State.RUNNING else State.PLANNED
        }
    }

    /** The final starts in the order of the best qualifying result; qualifying in entry order. */
    private fun heat(e: EvEvent, c: Category, slot: Int): Heat<Entry> {
        val order = if (SLOTS[slot].phase != "Final") c.entries else {
            val qualifying = SLOTS.indices.filter { SLOTS[it].phase == "Qualifying" }.map { standings(e, c, it) }
            c.entries.sortedWith(compareByDescending<Entry> { en -> qualifying.maxOfOrNull { t -> t.firstOrNull { it.who === en }?.laps?.size ?: 0 } ?: 0 }
                .thenBy { en -> qualifying.mapNotNull { t -> t.firstOrNull { it.who === en && it.laps.isNotEmpty() }?.total }.minOrNull() ?: Double.MAX_VALUE })
        }
        val shift = e.id + slot * 2
        return Heat(c.heatSec, order.map { en -> en to en.sheet.indices.map { en.sheet[(it + shift) % en.sheet.size] } })
    }

    // Results are replayed, not recorded: the heat for key c.id * 10 + slot loops on the wall
    // clock from epochMs. So a running final starts over after each run, which no real race does.
    private fun elapsed(e: EvEvent, c: Category, slot: Int): Double =
        replays.getOrPut(c.id * 10 + slot) { Replay(heat(e, c, slot), epochMs) }.elapsed(now())

    private fun standings(e: EvEvent, c: Category, slot: Int): List<Heat.Row<Entry>> = when (state(e, c, slot)) {
        State.DONE -> heat(e, c, slot).result()
        State.RUNNING -> heat(e, c, slot).at(elapsed(e, c, slot))
        State.PLANNED -> emptyList()
    }

    private fun runningHeat(e: EvEvent): Pair<Category, Int>? =
        e.categories.flatMap { c -> SLOTS.indices.map { c to it } }.firstOrNull { (c, s) -> state(e, c, s) == State.RUNNING }

    private inner class Site : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val seg = request.requestUrl?.pathSegments ?: return notFound()
            val event = { id: String -> EVENTS.firstOrNull { it.id.toString() == id } }
            val live = seg.firstOrNull()?.removePrefix("live")?.toIntOrNull()?.takeIf { seg[0].startsWith("live") }
            return when {
                live != null && seg.drop(1) == listOf("api", "races") -> json(buildJsonArray {
                    EVENTS.filter { it.liveVersion == live && runningHeat(it) != null }.forEach { e -> addJsonObject { put("id", e.id) } }
                }.toString())
                live != null && seg.size == 2 ->
                    event(seg[1])?.takeIf { it.liveVersion == live }?.let { MockResponse().withWebSocketUpgrade(Feed(it)) } ?: notFound()
                request.method != "POST" -> notFound()
                seg == listOf("api", "frontend", "events", "home-events") -> json(buildJsonObject {
                    val today = day(now())
                    putJsonArray("currentEvents") { EVENTS.filter { isOn(it) }.forEach { add(summary(it)) } }
                    putJsonArray("nextEvents") { EVENTS.filter { startOf(it).isAfter(today) }.forEach { add(summary(it)) } }
                    putJsonArray("previousEvents") { EVENTS.filter { endOf(it).isBefore(today) }.forEach { add(summary(it)) } }
                }.toString())
                seg.size == 4 && seg.take(3) == listOf("api", "frontend", "event") -> event(seg[3])?.let { json(detail(it)) } ?: notFound()
                seg.size == 3 && seg.take(2) == listOf("api", "res") -> event(seg[2])?.let { json(results(it)) } ?: notFound()
                seg.size == 7 && seg.take(2) == listOf("api", "res") -> {
                    val e = event(seg[2]) ?: return notFound()
                    val c = e.categories.firstOrNull { it.id.toString() == seg[3] } ?: return notFound()
                    val slot = SLOTS.indexOfFirst { "${it.session}/${it.round}/${it.heat}" == seg.drop(4).joinToString("/") }
                    if (slot < 0) notFound() else json(heatResults(standings(e, c, slot)))
                }
                else -> notFound()
            }
        }
    }

    private fun iso(date: LocalDate, hour: Int) = OffsetDateTime.of(date, LocalTime.of(hour, 0), ZoneOffset.ofHours(1)).toString()

    private fun summary(e: EvEvent) = buildJsonObject {
        put("eventid", e.id)
        put("title", e.title)
        put("track", e.track)
        put("fromdate", iso(startOf(e), 9))
        put("todate", iso(endOf(e), 18))
        put("livetiming", e.liveVersion > 0)
        put("liveversion", e.liveVersion)
    }

    private fun detail(e: EvEvent) = buildJsonObject {
        put("eventId", e.id)
        put("title", e.title)
        put("organizer", e.organizer)
        put("location", e.track)
        put("fromdate", iso(startOf(e), 9))
        put("todate", iso(endOf(e), 18))
        putJsonArray("categories") {
            e.categories.forEach { c ->
                addJsonObject {
                    category(c)
                    putJsonArray("inscriptions") {
                        c.entries.forEach { en ->
                            addJsonObject {
                                put("name", en.driver.name); put("surname", en.driver.surname); put("nick", en.driver.nick)
                                put("club", en.driver.club); put("country", en.driver.country)
                            }
                        }
                    }
                }
            }
        }
    }.toString()

    private fun JsonObjectBuilder.category(c: Category) {
        put("id", c.id); put("desc", c.desc); put("name", c.name); put("suffix", c.suffix)
    }

    /** The results tree: category > phase > round > heat, a heat's path "category/session/round/heat". */
    private fun results(e: EvEvent) = buildJsonObject {
        put("id", e.id); put("name", e.title); put("club", e.organizer); put("track", e.track); put("date", startOf(e).toString())
        putJsonArray("races") {
            e.categories.forEach { c ->
                addJsonObject {
                    category(c)
                    putJsonArray("children") {
                        SLOTS.indices.groupBy { SLOTS[it].phase }.entries.forEachIndexed { p, (phase, slots) ->
                            addJsonObject {
                                put("id", c.id * 100 + p); put("name", phase); put("path", "")
                                put("results", slots.sumOf { standings(e, c, it).count { r -> r.laps.isNotEmpty() } })
                                putJsonArray("children") {
                                    slots.forEach { s ->
                                        val slot = SLOTS[s]
                                        val count = standings(e, c, s).count { it.laps.isNotEmpty() }
                                        addJsonObject {
                                            put("id", c.id * 100 + 10 + s); put("name", slot.roundName); put("path", ""); put("results", count)
                                            putJsonArray("children") {
                                                addJsonObject {
                                                    put("id", c.id * 100 + 50 + s); put("name", slot.name)
                                                    put("path", "${c.id}/${slot.session}/${slot.round}/${slot.heat}"); put("results", count)
                                                    putJsonArray("children") {}
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }.toString()

    private fun heatResults(rows: List<Heat.Row<Entry>>) = buildJsonObject {
        putJsonArray("drivers") {
            rows.forEach { r ->
                addJsonObject {
                    put("carnumber", r.who.car.toString())
                    put("nick", r.who.driver.nick); put("name", r.who.driver.name); put("surname", r.who.driver.surname)
                    put("laps", r.laps.size); put("time", ms(r.total)); put("fastest", ms(r.best ?: 0.0)); put("discarded", false)
                    putJsonArray("lapsdetail") { r.laps.forEach { lap -> addJsonObject { put("t", ms(lap)) } } }
                }
            }
        }
    }.toString()

    /** Sends nothing until its event has a heat on track; then a frame a second. */
    private inner class Feed(private val event: EvEvent) : WebSocketListener() {
        private var task: ScheduledFuture<*>? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            task = ticker.scheduleAtFixedRate({
                runningHeat(event)?.let { (c, slot) -> webSocket.send(frame(event, c, slot).toByteString()) }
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

    /**
     * One live frame in the layout EverlapsProto reads: field 1 repeats an envelope; envelope 16
     * the heat config, 1 the status, 2 the standings (all cars, leader first).
     */
    private fun frame(e: EvEvent, c: Category, slot: Int): ByteArray {
        val heat = heat(e, c, slot)
        val t = elapsed(e, c, slot)
        val rows = heat.at(t)
        val durationMs = heat.durationSec * 1000L
        val config = Proto().string(1, e.title).string(2, "${c.desc} ${SLOTS[slot].name}").varint(5, slot + 1)
            .message(8, Proto().varint(1, 1).message(2, Proto().varint(1, durationMs)))
        heat.grid.forEachIndexed { i, (en, _) ->
            config.message(
                16, Proto().varint(1, en.driver.uid).string(2, en.driver.name).string(3, en.driver.surname).string(4, en.driver.country)
                    .apply { if (en.driver.nick.isNotEmpty()) string(6, en.driver.nick) }
                    .packed(8, listOf(en.driver.transponder)).message(9, Proto().varint(1, en.car)).varint(10, i + 1),
            )
        }
        val phase = when {
            t < 0 -> 0
            rows.all { it.finished } -> 2
            t >= heat.durationSec -> 3
            else -> 1
        }
        val status = Proto().varint(1, phase).varint(5, ms(t.coerceAtLeast(0.0)))
            .message(6, Proto().varint(1, rows.first().laps.size))
            .message(7, Proto().varint(1, if (t < 0) ms(-t) else (durationMs - ms(t)).coerceAtLeast(0)))
        val standings = Proto()
        rows.forEachIndexed { i, r ->
            val leader = rows.first()
            val ahead = rows.getOrNull(i - 1) ?: r
            val standing = Proto().varint(1, r.who.driver.uid).message(2, Proto().varint(1, r.laps.size).varint(2, ms(r.total)))
            if (r.laps.isNotEmpty()) {
                standing.message(3, Proto().varint(1, ms(r.laps.last())).varint(2, 0))
                    .message(4, Proto().varint(1, ms(r.best!!)).varint(2, 0)).varint(5, r.bestAt)
            }
            standing.message(6, Proto().sint(1, leader.laps.size - r.laps.size).sint(2, if (leader.laps.size == r.laps.size) ms(r.total - leader.total).toInt() else 0))
                .message(7, Proto().sint(1, ahead.laps.size - r.laps.size).sint(2, if (ahead.laps.size == r.laps.size) ms(r.total - ahead.total).toInt() else 0))
                .varint(8, if (r.finished) 2 else if (r.lastLap) 3 else if (t >= 0) 1 else 0)
            standings.message(1, standing)
        }
        return Proto().message(1, Proto().message(16, config)).message(1, Proto().message(1, status))
            .message(1, Proto().message(2, standings)).bytes()
    }

    /** Protocol buffers wire writing: varints, zigzag varints, length-delimited fields. */
    private class Proto {
        private val out = ByteArrayOutputStream()
        fun bytes(): ByteArray = out.toByteArray()
        fun varint(field: Int, v: Number) = apply { raw(field.toLong() shl 3); raw(v.toLong()) }
        fun sint(field: Int, v: Int) = varint(field, ((v shl 1) xor (v shr 31)).toLong() and 0xFFFFFFFFL)
        fun string(field: Int, s: String) = bytes(field, s.encodeToByteArray())
        fun message(field: Int, m: Proto) = bytes(field, m.bytes())
        fun packed(field: Int, values: List<Long>) = message(field, Proto().apply { values.forEach { raw(it) } })
        private fun bytes(field: Int, b: ByteArray) = apply { raw((field.toLong() shl 3) or 2); raw(b.size.toLong()); out.write(b) }
        private fun raw(v: Long) {
            var x = v
            while (x and 0x7FL.inv() != 0L) {
                out.write(((x and 0x7F) or 0x80).toInt()); x = x ushr 7
            }
            out.write(x.toInt())
        }
    }

    private companion object {
        fun ms(sec: Double): Long = (sec * 1000).roundToLong()
        fun json(body: String): MockResponse = MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body)
        fun notFound(): MockResponse = MockResponse().setResponseCode(404).setBody("{}")
    }
}
