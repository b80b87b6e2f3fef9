package com.elbevo.coach.data.remote.liverc

import com.elbevo.coach.data.remote.EventCard
import com.elbevo.coach.data.remote.EventIds
import com.elbevo.coach.data.remote.LiveStatus
import com.elbevo.coach.data.remote.OutsideHosts
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup

/**
 * Reads LiveRC's portal page (the track list with its live indicators) and each track's scoring
 * page (the `trackInfo` JS var with the track's identity and account id).
 */
class LiveRcPortalApi(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build(),
) {
    /** urlId -> accountId, filled on the first successful lookup of each track. */
    private val accountIds = ConcurrentHashMap<String, String>()

    /** Every track the portal lists, with its current activity. Empty if the fetch or parse fails. */
    suspend fun tracks(): List<LiveRcTrack> = withContext(Dispatchers.IO) {
        runCatching { parseTracks(get(PORTAL_URL)) }.getOrDefault(emptyList())
    }

    /** Tracks currently running something -- practice or racing -- per the live indicator. */
    suspend fun activeTracks(): List<LiveRcTrack> =
        tracks().filter { it.activity != LiveRcActivity.IDLE }

    /**
     * The account id from a track's scoring-page JS var `trackInfo.account_id`. Cached after the
     * first successful lookup. Returns null if the fetch fails or the var isn't present.
     */
    suspend fun accountId(urlId: String): String? = withContext(Dispatchers.IO) {
        accountIds[urlId] ?: run {
            val resolved = runCatching {
                parseTrackInfo(get(scoringUrl(urlId)))?.accountId
            }.getOrNull()
            if (resolved != null) accountIds[urlId] = resolved
            resolved
        }
    }

    private fun get(url: String): String {
        val request = Request.Builder().url(url).header("User-Agent", UA).build()
        client.newCall(request).execute().use { response ->
            check(response.isSuccessful) { "HTTP ${response.code}$url" }
            return response.body?.string().orEmpty()
        }
    }

    companion object {
        /** The LiveRC portal page, read from [OutsideHosts]. */
        val PORTAL_URL: String get() = OutsideHosts.liveRcPortal + "/"
        private const val UA = "Mozilla/5.0 (Android) PitwallCoach"

        private val json = Json { ignoreUnknownKeys = true; isLenient = true }

        /**
         * Pull tracks out of the portal page. Each track is a `<tr class="clickable-row">` whose
         * `data-href` names the track's `<urlId>.liverc.com` host. The live indicator is read from
         * the row's classes, ignoring `status_video*`:
         *   - `status_2` -> [LiveRcActivity.RACING]
         *   - `status_1` -> [LiveRcActivity.PRACTICE]
         *   - otherwise  -> [LiveRcActivity.IDLE]
         * Rows without a recognisable host are skipped.
         */
        fun parseTracks(html: String): List<LiveRcTrack> =
            Jsoup.parse(html).select("tr.clickable-row").mapNotNull { row ->
                val href = row.attr("data-href")
                val urlId = Regex("""//([^.]+)\.liverc\.com""").find(href)?.groupValues?.get(1)
                    ?: return@mapNotNull null
                val indicatorClasses = row.select("")
                    .flatMap { it.classNames() }
                    .filterNot { it.startsWith("status_video") }
                val activity = when {
                    "status_2" in indicatorClasses -> LiveRcActivity.RACING
                    "status_1" in indicatorClasses -> LiveRcActivity.PRACTICE
                    else -> LiveRcActivity.IDLE
                }
                val nameCell = row.select("").drop(1).firstOrNull()
                // Prefer the <strong> title, then the cell's whole text, then the urlId.
                val name = nameCell?.selectFirst("strong")?.text()?.trim().orEmpty()
                    .ifBlank { nameCell?.text()?.trim().orEmpty() }
                    .ifBlank { urlId }
                LiveRcTrack(
                    urlId = urlId,
                    name = name,
                    activity = activity,
                    eventName = nameCell?.selectFirst(".indent")?.text()?.trim().orEmpty(),
                )
            }

        /**
         * Extract the `trackInfo = {...};` JS var from a track's scoring-page HTML. Returns the track's
         * identity and metadata with an idle activity, or null if the var is absent, unparseable or
         * has no `url_id`.
         */
        fun parseTrackInfo(html: String): LiveRcTrack? {
            val block = Regex("""trackInfo\s*=\s*(\{.*?\})\s*;""", RegexOption.DOT_MATCHES_ALL)
                .find(html)?.groupValues?.get(1) ?: return null
            val obj = runCatching { json.parseToJsonElement(block) as? JsonObject }.getOrNull()
                ?: return null
            fun field(key: String): String? =
                (obj[key] as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() && it != "null" }

            val urlId = field("url_id") ?: return null
            return LiveRcTrack(
                urlId = urlId,
                name = field("name") ?: urlId,
                activity = LiveRcActivity.IDLE,
                accountId = field("account_id"),
                city = field("city").orEmpty(),
                country = field("country").orEmpty(),
            )
        }

        /** `https://<urlId>.liverc.com/live/scoring/`. */
        fun scoringUrl(urlId: String): String = OutsideHosts.liveRcTrack.format(urlId) + "/live/scoring/"
    }
}

/** A [LiveRcTrack] is an event the UI can show as a card. */
fun LiveRcTrack.toEventCard(day: String, month: String, year: String) = EventCard(
    eventId = EventIds.liverc(urlId),
    name = name,
    organizer = name,
    organizerId = urlId,
    location = listOf(city, country).filter { it.isNotBlank() }.joinToString(", ").ifBlank { eventName },
    country = country,
    dayFrom = day, monthFrom = month, yearFrom = year,
    liveStatus = if (activity == LiveRcActivity.RACING) LiveStatus.LIVE else LiveStatus.PENDING,
)
