/*
 * Stand-in, not the app: LiveRC, which can't be reached here. Serves only what the app reaches:
 * the portal's track list (https://live.liverc.com/) and a track's scoring page with its trackInfo
 * (https://{urlId}.liverc.com/live/scoring/, here under the path prefix /track/{urlId}), rendered
 * from the tracks below. The app's row selectors and field delimiters for LiveRC are missing, so
 * its track list stays empty and it goes no further; the live data host (Socket.IO) is not served
 * (its OutsideHosts entries point here and get 404). One MockWebServer on 127.0.0.1.
 */
package stubs.liverc

import com.elbevo.coach.data.remote.OutsideHosts
import java.net.InetAddress
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.jsoup.nodes.Entities

/** [status]: 0 idle, 1 practice, 2 racing (the portal's status_N row class). */
private class Track(val urlId: String, val name: String, val city: String, val country: String, val accountId: String, val event: String, val status: Int)

private val TRACKS = listOf(
    Track("hotlapsraceway", "Hot Laps Raceway", "Austin", "US", "4821", "Spring Series Rd 3", 2),
    Track("northbayrc", "North Bay RC", "Petaluma", "US", "3307", "Club Practice", 1),
    Track("maplehobbies", "Maple Hobbies Indoor", "Toronto", "CA", "5190", "", 0),
)

class LiveRcServer {
    private val server = MockWebServer()

    val baseUrl: String get() = "http://127.0.0.1:${server.port}"
    /** A track's host, %s standing for its urlId. */
    val trackUrl: String get() = "$baseUrl/track/%s"

    /** Starts on a free port of 127.0.0.1. */
    fun start(): LiveRcServer = apply {
        server.dispatcher = Site()
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun stop() = server.shutdown()

    /** Points the app's outside-host setting at this stand-in. */
    fun pointApp() {
        OutsideHosts.liveRcPortal = baseUrl
        OutsideHosts.liveRcTrack = trackUrl
        OutsideHosts.liveRcData = "$baseUrl/livedata"
        OutsideHosts.liveRcDataSocket = "ws://127.0.0.1:${server.port}/livedata"
    }

    private inner class Site : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val seg = request.requestUrl?.pathSegments.orEmpty().filter { it.isNotEmpty() }
            return when {
                seg.isEmpty() -> html(
                    "<table class=\"table live-tracks\"><tbody>" + TRACKS.joinToString("") { t ->
                        """<tr class="clickable-row" data-href="//${t.urlId}.liverc.com/live/"><td><span class="status_${t.status}"></span>""" +
                            """<span class="status_video_0"></span></td><td><strong>${Entities.escape(t.name)}</strong>""" +
                            """<div class="indent">${Entities.escape(t.event)}</div></td><td>${t.city}, ${t.country}</td></tr>"""
                    } + "</tbody></table>"
                )
                seg.size == 4 && seg[0] == "track" && seg.drop(2) == listOf("live", "scoring") -> {
                    val t = TRACKS.firstOrNull { it.urlId == seg[1] } ?: return MockResponse().setResponseCode(404)
                    val info = buildJsonObject {
                        put("url_id", t.urlId); put("name", t.name); put("account_id", t.accountId)
                        put("city", t.city); put("country", t.country)
                    }
                    html("<script>var trackInfo = $info;</script><div id=\"scoring\"><h1>${Entities.escape(t.name)}</h1></div>")
                }
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    private fun html(body: String) = MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
        .setBody("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>LiveRC</title></head><body>$body</body></html>")
}
