/*
 * Wraps an HTTP portal behind suspend calls that POST an empty JSON object to fixed paths, then
 * turns the loosely shaped JSON replies into Everlaps models and, from those, into the app's
 * shared remote types. Every network call goes through post, which holds one mutex and spaces
 * requests by minIntervalMs, so callers on any coroutine are queued one at a time. Home events are
 * the only cached reply, and liveVersion reads through that cache. The parsers accept several
 * spellings of the same key and skip array items that are not objects, and the to* mappers rebuild
 * cards and report trees from the parsed models.
 */
package com.elbevo.coach.data.remote.everlaps

import com.elbevo.coach.data.remote.EventCard
import com.elbevo.coach.data.remote.EventIds
import com.elbevo.coach.data.remote.EventMetadata
import com.elbevo.coach.data.remote.EventReports
import com.elbevo.coach.data.remote.LapMatrix
import com.elbevo.coach.data.remote.OutsideHosts
import com.elbevo.coach.data.remote.Participant
import com.elbevo.coach.data.remote.RaceClass
import com.elbevo.coach.data.remote.ReportGroup
import com.elbevo.coach.data.remote.ReportPhase
import com.elbevo.coach.data.remote.ReportRef
import com.elbevo.coach.data.remote.RunReportEntry
import com.elbevo.coach.data.remote.RunResult
import com.elbevo.coach.data.remote.RunStatus
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * baseUrl may end in a slash, because post trims trailing slashes before adding the path.
 */
class EverlapsPortalApi(
    private val client: OkHttpClient = OkHttpClient(),
    private val baseUrl: String = BASE,
    private val minIntervalMs: Long = 1_000L
) {
    /**
     * Guards lastRequestAt and serializes every request made through post.
     */
    private val mutex = Mutex()
    /**
     * Unknown keys are ignored, though the parsers here read only parsed JSON trees, not decoded
     * classes.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Time in epoch milliseconds when the last response arrived; zero means the first request
     * never waits.
     */
    private var lastRequestAt = 0L
    /**
     * Pairs the fetch time with the parsed reply; it is written outside the mutex, so two callers
     * that both miss the cache each send a request.
     */
    private var homeCache: Pair<Long, HomeEvents>? = null

    // Home events are cached for one minute.
    suspend fun homeEvents(): HomeEvents {
        // With a cache stored at 10_000 ms, a call at 69_999 reuses it, while one at 70_000
        // fetches again.
        val now = System.currentTimeMillis()
        val cached = homeCache
        if (cached != null && now - cached.first < 60_000L) return cached.second
        val parsed = parseHomeEvents(post("/api/frontend/events/home-events"))
        homeCache = now to parsed
        return parsed
    }

    suspend fun futureEvents(page: Int, size: Int): List<EverlapsEvent> =
        parseEventList(post("/api/frontend/events/future-events/$page/$size"))

    suspend fun concludedEvents(page: Int, size: Int): List<EverlapsEvent> =
        parseEventList(post("/api/frontend/events/concluded-events/$page/$size"))

    suspend fun event(id: Int): EverlapsEventDetail =
        parseEventDetail(post("/api/frontend/event/$id"))

    suspend fun results(eventId: Int): EverlapsResults =
        parseResults(post("/api/res/$eventId?l=en"))

    suspend fun results(eventId: Int, raceId: String): EverlapsResults =
        parseResults(post("/api/res/$eventId/$raceId?l=en"))

    suspend fun heatResults(eventId: Int, raceId: String, session: String, round: String, heat: String): LapMatrix =
        parseHeatResults(post("/api/res/$eventId/$raceId/$session/$round/$heat?l=en"))

    // Falls back to version 7 when the event is unknown or reports no positive version.
    suspend fun liveVersion(eventId: Int): Int {
        val home = homeEvents()
        // Only a positive liveVersion is kept, so an event parsed with a missing version (stored
        // as 0) also gets 7.
        return home.all.firstOrNull { it.eventId == eventId }?.liveVersion?.takeIf { it > 0 } ?: 7
    }

    fun eventCards(section: String, events: List<EverlapsEvent>): List<EventCard> {
        // Only the "live" section filters; any other section name keeps every event.
        val filtered = if (section == "live") events.filter { it.liveTiming } else events
        return filtered.map { it.toEventCard() }
    }

    suspend fun reports(eventId: Int): EventReports {
        val event = event(eventId)
        // The class name joins desc and suffix with a space and skips blank or null parts, so desc
        // "Pro" with no suffix gives "Pro".
        val classes = event.categories.map { category ->
            RaceClass(category.id.toString(), listOf(category.desc, category.suffix).filter { !it.isNullOrBlank() }.joinToString(" "))
        }
        // Each class gets one report reference, in the same order as the classes list.
        return EventReports(
            classes,
            classes.map { raceClass ->
                ReportRef(raceClass.sectionId, "", "everlaps", raceClass.name)
            }
        )
    }

    // Requests are serialized and spaced at least minIntervalMs apart.
    private suspend fun post(path: String): String = withContext(Dispatchers.IO) {
        mutex.withLock {
            // With minIntervalMs 1000 and the last response 400 ms ago, waitMs is 600; a negative
            // value means no delay.
            val waitMs = minIntervalMs - (System.currentTimeMillis() - lastRequestAt)
            if (waitMs > 0) delay(waitMs)
            val request = Request.Builder()
                .url(baseUrl.trimEnd('/') + path)
                .post("{}".toRequestBody("application/json".toMediaType()))
                .header("User-Agent", "PitwallCoach/3.93 (Android)")
                .build()
            // execute blocks the thread, which is why the block runs on Dispatchers.IO.
            client.newCall(request).execute().use { response ->
                lastRequestAt = System.currentTimeMillis()
                // lastRequestAt is set before this check, so a failed status still counts toward
                // spacing; error throws IllegalStateException.
                if (!response.isSuccessful) error("Everlaps HTTP ${response.code}")
                // A missing body becomes an empty string, which the JSON parsers then reject.
                response.body?.string().orEmpty()
            }
        }
    }

    private fun parseHomeEvents(raw: String): HomeEvents {
        // jsonObject throws when the reply is not a JSON object; absent lists become empty lists.
        val root = json.parseToJsonElement(raw).jsonObject
        return HomeEvents(
            parseEventList(root.array("currentEvents")),
            parseEventList(root.array("nextEvents")),
            parseEventList(root.array("previousEvents"))
        )
    }

    private fun parseEventList(raw: String): List<EverlapsEvent> {
        val element = json.parseToJsonElement(raw)
        // Accepts a bare array or an object wrapping the list under "events" or else "data";
        // anything else yields an empty list.
        val arr = when (element) {
            is JsonArray -> element
            is JsonObject -> element.array("events") ?: element.array("data") ?: JsonArray(emptyList())
            else -> JsonArray(emptyList())
        }
        return parseEventList(arr)
    }

    private fun parseEventList(arr: JsonArray?): List<EverlapsEvent> =
        arr.orEmpty().mapNotNull { item ->
            val o = item as? JsonObject ?: return@mapNotNull null
            // The id falls back from eventid to eventId to id, then 0; a blank title falls back to
            // name and a blank track to location.
            EverlapsEvent(
                o.int("eventid") ?: o.int("eventId") ?: o.int("id") ?: 0,
                o.str("title").ifBlank { o.str("name") },
                o.str("track").ifBlank { o.str("location") },
                o.nullableStr("fromdate"),
                o.nullableStr("todate"),
                o.bool("livetiming"),
                o.int("liveversion") ?: 0,
                parseRaceList(o.array("races"))
            )
        }

    private fun parseEventDetail(raw: String): EverlapsEventDetail {
        val o = json.parseToJsonElement(raw).jsonObject
        // Unlike event lists, detail replies try eventId before eventid.
        return EverlapsEventDetail(
            o.int("eventId") ?: o.int("eventid") ?: o.int("id") ?: 0,
            title = o.str("title"),
            organizer = o.str("organizer"),
            location = o.str("location"),
            fromDate = o.nullableStr("fromdate"),
            toDate = o.nullableStr("todate"),
            categories = parseRaceList(o.array("categories"))
        )
    }

    /**
     * Categories, result races and event races all share this shape; children are parsed
     * recursively into result nodes.
     */
    private fun parseRaceList(arr: JsonArray?): List<EverlapsRace> =
        arr.orEmpty().mapNotNull { item ->
            val o = item as? JsonObject ?: return@mapNotNull null
            EverlapsRace(
                o.int("id") ?: o.int("raceid") ?: 0,
                o.str("desc").ifBlank { o.str("description") },
                o.str("name"),
                o.nullableStr("suffix"),
                parseInscriptions(o.array("inscriptions")),
                parseResultNodes(o.array("children")),
                o.str("path")
            )
        }

    private fun parseInscriptions(arr: JsonArray?): List<EverlapsInscription> =
        arr.orEmpty().mapNotNull { item ->
            val o = item as? JsonObject ?: return@mapNotNull null
            EverlapsInscription(
                name = o.str("name"),
                surname = o.str("surname"),
                nick = o.str("nick"),
                club = o.str("club"),
                country = o.str("country").ifBlank { o.str("iso2") }.trim()
            )
        }

    private fun parseResults(raw: String): EverlapsResults {
        val o = json.parseToJsonElement(raw).jsonObject
        return EverlapsResults(
            o.int("id") ?: 0,
            o.str("name"),
            o.str("club"),
            o.str("track"),
            o.str("date"),
            parseRaceList(o.array("races"))
        )
    }

    /**
     * Recurses through children, so nesting depth follows the reply; a missing results count is 0.
     */
    private fun parseResultNodes(arr: JsonArray?): List<EverlapsResultNode> =
        arr.orEmpty().mapNotNull { item ->
            val o = item as? JsonObject ?: return@mapNotNull null
            EverlapsResultNode(
                o.int("id") ?: 0,
                name = o.str("name"),
                path = o.str("path"),
                results = o.int("results") ?: 0,
                children = parseResultNodes(o.array("children"))
            )
        }

    // Drivers are ranked by most laps, then by lowest total time.
    fun parseHeatResults(raw: String): LapMatrix {
        val root = json.parseToJsonElement(raw).jsonObject
        // Missing laps count as 0 and missing time as 0, so for equal laps a driver with no time
        // sorts first; 20 laps in 590000 ms ranks above 20 laps in 600000 ms.
        val ordered = root.array("drivers").orEmpty().mapNotNull { it as? JsonObject }
            .sortedWith(compareByDescending<JsonObject> { it.int("laps") ?: 0 }.thenBy { it.int("time") ?: 0 })
        // Positions start at 1 in sorted order, and millisecond times are divided into seconds, so
        // 590000 becomes 590.0.
        val runs = ordered.mapIndexed { idx, driver ->
            RunResult(
                idx + 1,
                driver.str("carnumber"),
                driver.displayName(),
                driver.int("laps") ?: 0,
                (driver.int("time") ?: 0) / 1000.0,
                (driver.int("fastest") ?: 0) / 1000.0,
                if (driver.bool("discarded")) "Descartado" else ""
            )
        }
        // Keys are display names, so two drivers with the same name keep only the later driver's
        // laps; laps with a missing or non-positive t are dropped.
        val lapTimes = ordered.associate { driver ->
            val laps = driver.array("lapsdetail").orEmpty().mapNotNull { lap ->
                (lap as? JsonObject)?.int("t")?.takeIf { it > 0 }?.div(1000.0)
            }
            driver.displayName() to laps
        }
        return LapMatrix(runs, lapTimes)
    }

    /**
     * raceId is matched against the id's decimal text; no match gives an empty list, and the first
     * and third fields stay empty.
     */
    fun toParticipants(detail: EverlapsEventDetail, raceId: String): List<Participant> =
        detail.categories.firstOrNull { it.id.toString() == raceId }?.inscriptions.orEmpty().map {
            Participant("", it.displayName(), "", it.club, it.country)
        }

    fun toMetadata(detail: EverlapsEventDetail): EventMetadata =
        EventMetadata(
            detail.title,
            detail.organizer,
            detail.location,
            detail.location,
            detail.fromDate.orEmpty(),
            detail.toDate.orEmpty(),
            "",
            false,
            "",
            "",
            "",
            ""
        )

    /**
     * Status is AVAILABLE when any child, or the phase itself when it has no children, has results
     * above 0; an unknown sectionId gives an empty list.
     */
    fun toHierarchy(results: EverlapsResults, sectionId: String): List<ReportPhase> {
        val section = results.races.firstOrNull { it.id.toString() == sectionId }
        return section?.children.orEmpty().map { phase ->
            val status = if (phase.children.ifEmpty { listOf(phase) }.any { it.results > 0 }) RunStatus.AVAILABLE else RunStatus.PLANNED
            ReportPhase(
                phase.name,
                "",
                status,
                if (phase.children.isEmpty()) listOf(phase.toGroup(sectionId)) else phase.children.map { it.toGroup(sectionId) }
            )
        }
    }

    private fun EverlapsResultNode.toGroup(sectionId: String): ReportGroup {
        // A leaf node stands in as its own single run, so the count in the second field is at
        // least 1.
        val nodes = if (children.isEmpty()) listOf(this) else children
        val status = if (nodes.any { it.results > 0 }) RunStatus.AVAILABLE else RunStatus.PLANNED
        return ReportGroup(
            name,
            nodes.size.toString(),
            status,
            nodes.filter { it.path.isNotBlank() && it.results > 0 }.map {
                // The path loses everything up to the first "sectionId/", so with sectionId 12
                // "12/Q/1" becomes "Q/1"; a path without it is kept whole.
                RunReportEntry(sectionId, it.path.substringAfter("$sectionId/", it.path), "everlaps", it.name, RunStatus.AVAILABLE)
            }
        )
    }

    private fun EverlapsEvent.toEventCard(): EventCard {
        // fromDate is preferred and toDate is used only when fromDate is null.
        val date = parseDate(fromDate ?: toDate)
        return EventCard(
            EventIds.everlaps(eventId),
            title,
            track,
            "",
            track,
            "",
            date.first,
            date.second,
            date.third
        )
    }

    private fun parseDate(raw: String?): Triple<String, String, String> {
        // OffsetDateTime.parse needs a full date-time with an offset; null, blank or other text
        // fails and all three parts become empty strings.
        val date = runCatching { OffsetDateTime.parse(raw.orEmpty()) }.getOrNull()
        // Index 0 is a placeholder so monthValue 1 to 12 indexes directly.
        val months = listOf("", "Jan", "Fev", "Mar", "Abr", "Mai", "Jun", "Jul", "Ago", "Set", "Out", "Nov", "Dez")
        return Triple(
            date?.dayOfMonth?.toString()?.padStart(2, '0').orEmpty(),
            date?.let { months[it.monthValue] }.orEmpty(),
            date?.year?.toString().orEmpty()
        )
    }

    /**
     * A non-blank nick wins; otherwise name and surname are joined and trimmed, so a missing
     * surname leaves no trailing space.
     */
    private fun JsonObject.displayName(): String = str("nick").ifBlank { listOf(str("name"), str("surname")).joinToString(" ").trim() }
    private fun EverlapsInscription.displayName(): String = nick.ifBlank { listOf(name, surname).joinToString(" ").trim() }
    /**
     * JSON null has content "null", which maps to an empty string, as does the literal text
     * "null"; jsonPrimitive throws for objects or arrays.
     */
    private fun JsonObject.str(name: String): String = this[name]?.jsonPrimitive?.content?.takeIf { it != "null" }.orEmpty()
    /**
     * Like str, but blank values also become null instead of an empty string.
     */
    private fun JsonObject.nullableStr(name: String): String? = this[name]?.jsonPrimitive?.content?.takeIf { it != "null" && it.isNotBlank() }
    /**
     * Quoted numbers parse too, since intOrNull reads the primitive's content; non-integers give
     * null.
     */
    private fun JsonObject.int(name: String): Int? = this[name]?.jsonPrimitive?.intOrNull
    private fun JsonObject.bool(name: String): Boolean = this[name]?.jsonPrimitive?.booleanOrNull ?: false
    /**
     * A key holding anything other than an array reads as absent.
     */
    private fun JsonObject.array(name: String): JsonArray? = this[name] as? JsonArray

    /**
     * BASE is a getter, so the host is read from OutsideHosts each time the default constructor
     * argument is used.
     */
    companion object {
        /** The Everlaps portal, read from [OutsideHosts]. */
        val BASE: String get() = OutsideHosts.everlaps
    }
}
