/*
 * Connects to a websocket event feed through OkHttp, sends a JSON subscription with event key,
 * language and format once the socket opens, and turns incoming envelopes that carry an event with
 * metadata into DTOs. peekSnapshot opens a one-shot socket and suspends until the first such
 * event, a failure, a close or its timeout, yielding the event or null. stream keeps a socket
 * alive inside a callbackFlow, emitting Status items on open, failure and close and Snapshot items
 * for data, and reconnects after a delay from reconnectDelay. A watchdog thread cancels a silent
 * socket so the listener schedules the retry, and closing the flow sets a shared closed flag that
 * stops retries and watchdog.
 */
package com.elbevo.coach.data.remote

import com.elbevo.coach.data.dto.EventDto
import com.elbevo.coach.data.dto.EventEnvelopeDto
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Thin JWebSocket-compatible client for the elbeVo.ch event feed.
 *
 * The stream is exposed as a `Flow`. Reconnect uses exponential backoff up to 30s.
 */
class ElbeVoWebSocketClient(
    private val json: Json = Json { ignoreUnknownKeys = true; isLenient = true }
) {
    // A zero read timeout turns off OkHttp's per-read timeout so a quiet feed does not error;
    // liveness comes from the 20 s pings and the stream watchdog.
    private val client: OkHttpClient = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    // Items emitted by stream: Snapshot carries a parsed event, Status reports a connection change
    // with a short detail text.
    sealed interface Event {
        data class Snapshot(val dto: EventDto) : Event
        data class Status(val connected: Boolean, val detail: String) : Event
    }

    // When the timeout elapses first, withTimeoutOrNull cancels the inner coroutine, which cancels
    // the socket through invokeOnCancellation, and null is returned.
    suspend fun peekSnapshot(
        eventKey: String,
        timeoutMs: Long = PEEK_TIMEOUT_MS,
        language: String = "en"
    ): EventDto? = withTimeoutOrNull(timeoutMs) {
        suspendCancellableCoroutine { cont ->
            val ws = client.newWebSocket(
                Request.Builder().url(WS_URL).build(),
                object : WebSocketListener() {
                    override fun onOpen(w: WebSocket, r: Response) {
                        w.send(
                            buildJsonObject {
                                put("EventKey", eventKey)
                                put("Language", language)
                                put("Format", "JSON")
                            }.toString()
                        )
                    }

                    override fun onMessage(w: WebSocket, text: String) {
                        runCatching {
                            // Parse errors are swallowed by runCatching, and envelopes without an
                            // event or without metadata are ignored, so the peek keeps waiting for
                            // the next message.
                            json.decodeFromString<EventEnvelopeDto>(text).event
                        }.getOrNull()
                            ?.takeIf { it.metadata != null }
                            ?.let {
                                // Only the first of message, failure or close resumes the
                                // continuation; the isActive checks keep later callbacks from
                                // resuming it a second time.
                                if (cont.isActive) cont.resume(it)
                                // Closing after resuming makes onClosed run later, where the
                                // continuation is no longer active, so it has no effect.
                                w.close(1000, "peek")
                            }
                    }

                    override fun onFailure(w: WebSocket, t: Throwable, r: Response?) {
                        if (cont.isActive) cont.resume(null)
                    }

                    // Answers the server's close handshake with normal code 1000 so the socket
                    // reaches onClosed.
                    override fun onClosing(w: WebSocket, code: Int, reason: String) {
                        w.close(1000, null)
                    }

                    override fun onClosed(w: WebSocket, code: Int, reason: String) {
                        if (cont.isActive) cont.resume(null)
                    }
                }
            )
            cont.invokeOnCancellation { ws.cancel() }
        }
    }

    // Cold flow: each collector gets its own socket and watchdog, and the local variables below
    // are shared by listener callbacks, retry threads and the watchdog.
    fun stream(eventKey: String, language: String = "en"): Flow<Event> = callbackFlow {
        var attempt = 0
        var closed = false
        var lastMessageAt: Long = System.currentTimeMillis()
        var socket: WebSocket? = null

        fun connect() {
            if (closed) return
            val request = Request.Builder()
                .url(WS_URL)
                .build()

            socket = client.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // Resetting on a successful open makes the backoff start again from 2 s after
                    // the next drop.
                    attempt = 0
                    lastMessageAt = System.currentTimeMillis()
                    webSocket.send(
                        buildJsonObject {
                            put("EventKey", eventKey)
                            put("Language", language)
                            put("Format", "JSON")
                        }.toString()
                    )
                    // trySend does not suspend; if the channel is full or closed the item is
                    // dropped.
                    trySend(Event.Status(true, "ligado"))
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Stamped before the system-message checks, so skipped messages also count as
                    // activity for the watchdog.
                    lastMessageAt = System.currentTimeMillis()
                    // Skip jWebSocket "welcome" / system messages.
                    if (text.contains("\"type\":\"welcome\"")) return
                    if (text.contains("org.jwebsocket.plugins.system")) return

                    try {
                        val envelope = json.decodeFromString<EventEnvelopeDto>(text)
                        val ev = envelope.event ?: return
                        if (ev.metadata == null) return
                        trySend(Event.Snapshot(ev))
                    } catch (_: Exception) {
                        // ignore unparseable / non-event messages
                    }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    trySend(Event.Status(false, t.message ?: "falha"))
                    if (!closed) {
                        // Incremented before the delay is computed, so the first retry waits
                        // reconnectDelay(1) = 2 s.
                        attempt++
                        val delay = reconnectDelay(attempt)
                        // Sleeping on a separate thread keeps the OkHttp callback thread free;
                        // closed is checked again after the sleep so a flow closed meanwhile does
                        // not reopen.
                        Thread {
                            try {
                                Thread.sleep(delay)
                            } catch (_: InterruptedException) {
                                return@Thread
                            }
                            if (!closed) connect()
                        }.start()
                    }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(1000, null)
                }

                // A close from the server is retried the same way as a failure.
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    trySend(Event.Status(false, "fechado"))
                    if (!closed) {
                        attempt++
                        val delay = reconnectDelay(attempt)
                        Thread {
                            try {
                                Thread.sleep(delay)
                            } catch (_: InterruptedException) {
                                return@Thread
                            }
                            if (!closed) connect()
                        }.start()
                    }
                }
            })
        }

        // Watchdog: if no message arrives during the silence window we force
        // a reconnect.
        val heartbeatTick: Thread = Thread {
            while (!closed) {
                try {
                    // Sleeps 45000 / 9 = 5000 ms, so a connection silent for more than 45 s is
                    // noticed within about 5 s more.
                    Thread.sleep(SILENCE_TIMEOUT_MS / 9)
                } catch (_: InterruptedException) {
                    return@Thread
                }
                val silentFor = System.currentTimeMillis() - lastMessageAt
                if (silentFor > SILENCE_TIMEOUT_MS) {
                    // Force reconnect by cancelling the socket; the listener
                    // schedules the backoff retry.
                    lastMessageAt = System.currentTimeMillis()
                    socket?.cancel()
                }
            }
        }
        // Daemon so it cannot keep the JVM alive; the interrupt in awaitClose ends it at its next
        // sleep.
        heartbeatTick.isDaemon = true
        heartbeatTick.start()

        connect()

        awaitClose {
            // Set first so the onClosed triggered by the close below sees closed and schedules no
            // reconnect, and pending retry threads skip connect after their sleep.
            closed = true
            heartbeatTick.interrupt()
            socket?.close(1000, "bye")
        }
    }

    // reconnectDelay doubles per attempt: attempt 1 gives 2 s, 3 gives 8 s, and from 5 on 1 shl 5
    // = 32 s is capped to 30 s.
    companion object {
        /** The ElbeVo websocket, read from [OutsideHosts]. */
        val WS_URL: String get() = OutsideHosts.elbevoWebSocket

        /** Consider the connection dead if nothing arrives in this window. */
        private const val SILENCE_TIMEOUT_MS: Long = 45_000L

        /** Backoff used by reconnect in onFailure/onClosed. */
        fun reconnectDelay(attempt: Int): Long =
            minOf(30_000L, (1L shl minOf(attempt, 5)) * 1_000L)

        /**
         * Default wait for peekSnapshot before it gives up and returns null.
         */
        private const val PEEK_TIMEOUT_MS: Long = 8_000L
    }
}
