package com.elbevo.coach.data

import com.elbevo.coach.data.remote.OutsideHosts
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * A MockWebServer answering "METHOD /path?query" by its longest matching route prefix, with every
 * outside host of [OutsideHosts] pointed at it. Requests are kept in [requests].
 */
class TimingSite {
    val server = MockWebServer()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val routes = linkedMapOf<String, () -> MockResponse>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val key = "${request.method} ${request.path}"
                return routes.keys.filter { key.startsWith(it) }.maxByOrNull { it.length }
                    ?.let { routes.getValue(it)() } ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        val http = server.url("/").toString().trimEnd('/')
        val ws = http.replaceFirst("http", "ws")
        OutsideHosts.elbevo = http
        OutsideHosts.elbevoWebSocket = "$ws/websocket"
        OutsideHosts.everlaps = http
        OutsideHosts.everlapsLive = "$http/live%s"
        OutsideHosts.everlapsLiveSocket = "$ws/live%s"
        OutsideHosts.liveRcPortal = http
        OutsideHosts.liveRcTrack = "$http/%s"
        OutsideHosts.liveRcData = http
        OutsideHosts.liveRcDataSocket = ws
    }

    fun on(route: String, body: String) = on(route) { MockResponse().setBody(body) }

    fun on(route: String, response: () -> MockResponse) = apply { routes[route] = response }

    /** The first request whose "METHOD /path?query" starts with [prefix]. */
    fun request(prefix: String): RecordedRequest = requests.first { "${it.method} ${it.path}".startsWith(prefix) }

    fun close() = server.shutdown()

    companion object {
        /** ElbeVo's AJAX reply: the HTML in DATA and the total in RECORDCOUNT. */
        fun ajax(html: String, count: Int = 0): String =
            """{"DATA":[${kotlinx.serialization.json.JsonPrimitive(html)}],"RECORDCOUNT":[$count]}"""
    }
}
