/*
 * Streams live race data from LiveRC over a Socket.IO v1 WebSocket and turns event frames into
 * RaceSnapshot values. Each connection round makes an HTTP handshake to get a session id and opens
 * the socket with that id. It then answers the server's connect packet with a join frame for the
 * account's room and answers heartbeats. Every other frame goes through apply, which routes it by
 * event name into a LiveRcLiveState. stream keeps reconnecting with capped backoff until its
 * collector cancels, while peekSnapshot uses one socket and returns the first snapshot that has
 * competitors.
 */
package com.elbevo.coach.data.remote.liverc

import android.util.Log
import com.elbevo.coach.data.remote.LiveEvent
import com.elbevo.coach.data.remote.OutsideHosts
import com.elbevo.coach.domain.model.RaceSnapshot
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Cliente WebSocket do LiveRC (protocolo Socket.IO v1): faz handshake e join frame a frame,
 * reconecta com backoff e watchdog. A montagem do snapshot fica em [LiveRcLiveState].
 */
class LiveRcLiveClient {

    /**
     * OkHttp sends a WebSocket ping every 25 s. A read timeout of 0 disables read timeouts so an
     * idle socket is not dropped, and stream's watchdog handles silence instead.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(25, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    /** Negocia um sid. Chamado uma vez por rodada de conexão. */
    private fun handshake(urlId: String): String? = runCatching {
        // This is a blocking call. peekSnapshot runs it on Dispatchers.IO, and stream's retries
        // run it on their own threads. A thrown exception, a non-2xx response or a blank body all
        // end in null.
        client.newCall(
            Request.Builder()
                .url(handshakeUrl(System.currentTimeMillis()))
                .header("Origin", origin(urlId))
                .header("User-Agent", "Mozilla/5.0 (Android) PitwallCoach")
                .build(),
        ).execute().use { response ->
            if (!response.isSuccessful) null else parseHandshake(response.body?.string().orEmpty())
        }
    }.getOrNull()

    /**
     * Liga no WebSocket e emite os snapshots. Fecha quando o consumidor cancela. Reconecta
     * sozinho (backoff exponencial) e reaplica o join frame.
     */
    fun stream(accountId: String, urlId: String): Flow<LiveEvent> = callbackFlow {
        // One state per stream is reused by every reconnect round, so data gathered before a
        // reconnect stays in later snapshots.
        val state = LiveRcLiveState()
        // Counts back-to-back failed rounds. onOpen resets it to 0, so the delay grows only while
        // connections keep failing.
        var attempt = 0
        // Only awaitClose sets this. Each retry thread checks it before opening, so no round
        // starts after the collector has cancelled.
        val closed = AtomicBoolean(false)
        // Starts at the current time so the watchdog does not fire at once. It is refreshed on
        // open and on every incoming frame.
        val lastMessageAt = AtomicLong(System.currentTimeMillis())
        // Holds the newest socket so the watchdog and awaitClose act on the current round, not an
        // old one.
        val socketRef = AtomicReference<WebSocket?>(null)

        // Watchdog: se ficar mudo por mais de SILENCE_TIMEOUT_MS, cancela o socket e força nova rodada.
        val watchdog = Thread {
            while (!closed.get()) {
                try {
                    Thread.sleep(5_000)
                } catch (e: InterruptedException) {
                    return@Thread
                }
                // The check runs every 5 s, so a socket silent since time T is cancelled somewhere
                // between T+60 s and T+65 s.
                if (System.currentTimeMillis() - lastMessageAt.get() > SILENCE_TIMEOUT_MS) {
                    // Resetting the timestamp stops the watchdog from cancelling again every 5 s
                    // while a reconnect is pending. The next cancel needs another full 60 s of
                    // silence.
                    lastMessageAt.set(System.currentTimeMillis())
                    // Cancelling fails the socket, so its onFailure reports the drop and schedules
                    // the next round.
                    socketRef.get()?.cancel()
                }
            }
        }.apply { isDaemon = true; start() }

        // Runs one connection round. Retries call it again from a fresh thread after sleeping, and
        // they never run on the caller's thread.
        fun open() {
            val sid = handshake(urlId)
            if (sid == null) {
                trySend(LiveEvent.Status(false, "sem handshake do LiveRC"))
                if (!closed.get()) {
                    attempt++
                    val delayMs = reconnectDelay(attempt)
                    Thread {
                        try { Thread.sleep(delayMs) } catch (e: InterruptedException) { return@Thread }
                        if (!closed.get()) open()
                    }.start()
                }
                return
            }
            val socket = client.newWebSocket(
                Request.Builder()
                    .url(socketUrl(sid))
                    .header("Origin", origin(urlId))
                    .build(),
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        // A successful open clears the backoff, so the next drop retries after 2 s
                        // again.
                        attempt = 0
                        lastMessageAt.set(System.currentTimeMillis())
                        trySend(LiveEvent.Status(true, "ligado"))
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        lastMessageAt.set(System.currentTimeMillis())
                        when {
                            // protocolo de conexão Socket.IO
                            text.startsWith("1::") -> webSocket.send(joinFrame(accountId))
                            // "2:" is the heartbeat. Replying "2::" keeps the server from dropping
                            // the session.
                            text.startsWith("2:") -> webSocket.send("2::") // ping -> pong
                            else -> {
                                // um frame ruim não derruba a conexão
                                try {
                                    // apply returns null for events it ignores and for unparsed
                                    // frames, so those send nothing downstream.
                                    apply(state, text)?.let { trySend(LiveEvent.Snapshot(it)) }
                                } catch (e: Exception) {
                                    Log.w("LiveRcLive", "frame ignorado: ${e.message}")
                                }
                            }
                        }
                    }

                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        trySend(LiveEvent.Status(false, t.message ?: "falha"))
                        if (!closed.get()) {
                            attempt++
                            val delayMs = reconnectDelay(attempt)
                            Thread {
                                try { Thread.sleep(delayMs) } catch (e: InterruptedException) { return@Thread }
                                if (!closed.get()) open()
                            }.start()
                        }
                    }

                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        // Answering the server's close frame completes the close handshake, which
                        // leads to onClosed and its reconnect.
                        webSocket.close(1000, null)
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        trySend(LiveEvent.Status(false, "fechado"))
                        if (!closed.get()) {
                            // The delay is computed inside the thread after the increment, which
                            // gives the same progression as onFailure.
                            attempt++
                            Thread {
                                try { Thread.sleep(reconnectDelay(attempt)) } catch (e: InterruptedException) { return@Thread }
                                if (!closed.get()) open()
                            }.start()
                        }
                    }
                },
            )
            socketRef.set(socket)
            // If the collector cancelled while the handshake was running, awaitClose may have
            // closed only the previous socket. Cancelling here keeps the new socket from outliving
            // the flow.
            if (closed.get()) socket.cancel()
        }

        // The first round runs in the producer coroutine, so its handshake blocks that coroutine's
        // thread.
        open()

        awaitClose {
            closed.set(true)
            watchdog.interrupt()
            // This is a normal close. onClosed then sees closed set and schedules no retry.
            socketRef.get()?.close(1000, "bye")
        }
    }

    /**
     * Snapshot único do estado atual, só quando já há pilotos. Devolve null em falha de
     * conexão, timeout ou se a conexão fechar antes. Fecha a conexão assim que recebe.
     */
    suspend fun peekSnapshot(
        accountId: String,
        urlId: String,
        timeoutMs: Long = PEEK_TIMEOUT_MS,
    ): RaceSnapshot? = withContext(Dispatchers.IO) {
        // A failed handshake returns null without opening a socket or starting the timeout.
        val sid = handshake(urlId) ?: return@withContext null
        // On timeout the suspended coroutine is cancelled, invokeOnCancellation cancels the
        // socket, and the result is null.
        withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine { cont ->
                val peekState = LiveRcLiveState()
                val socket = client.newWebSocket(
                    Request.Builder().url(socketUrl(sid)).header("Origin", origin(urlId)).build(),
                    object : WebSocketListener() {
                        override fun onMessage(webSocket: WebSocket, text: String) {
                            when {
                                text.startsWith("1::") -> webSocket.send(joinFrame(accountId))
                                text.startsWith("2:") -> webSocket.send("2::")
                                else -> {
                                    val snapshot = try {
                                        apply(peekState, text)
                                    } catch (e: Exception) {
                                        // Unlike stream, a frame that throws ends the peek with
                                        // null instead of being skipped.
                                        webSocket.cancel()
                                        // The isActive checks guard against resuming twice,
                                        // because onFailure or onClosed can still fire after a
                                        // result has been delivered.
                                        if (cont.isActive) cont.resume(null)
                                        return
                                    }
                                    // A snapshot with no competitors is not returned, so the peek
                                    // waits for a later event until the timeout.
                                    if (snapshot != null && snapshot.competitors.isNotEmpty()) {
                                        if (cont.isActive) cont.resume(snapshot)
                                        webSocket.close(1000, "peek")
                                    }
                                    // empty snapshot: keep waiting for the next tick
                                }
                            }
                        }

                        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                            if (cont.isActive) cont.resume(null)
                        }

                        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                            webSocket.close(1000, null)
                        }

                        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                            if (cont.isActive) cont.resume(null)
                        }
                    },
                )
                // Cancelling the coroutine, for example by timeout, tears the socket down at once
                // without a close handshake.
                cont.invokeOnCancellation { socket.cancel() }
            }
        }
    }

    /** Aplica um frame socket.io no [state] e devolve o snapshot resultante (ou null). */
    internal fun apply(state: LiveRcLiveState, frame: String): RaceSnapshot? {
        // Frames without the "5:::" event prefix, or with a malformed envelope, give null here.
        val (name, payload) = parseEvent(frame) ?: return null
        return when (name) {
            "updateRaceData" -> state.applyRaceData(payload)
            "updateClockData" -> state.applyClockData(payload)
            "updateDriverData" -> state.applyDriverData(parseDriverMap(payload))
            else -> null // evento irrelevante — não emite snapshot vazio
        }
    }

    companion object {
        /**
         * This is the silence limit used by the watchdog in stream.
         */
        private const val SILENCE_TIMEOUT_MS = 60_000L
        private const val PEEK_TIMEOUT_MS = 10_000L
        /**
         * ignoreUnknownKeys and isLenient let parsing accept extra fields and relaxed JSON syntax
         * in frames.
         */
        private val json = Json { ignoreUnknownKeys = true; isLenient = true }

        fun handshakeUrl(nowMs: Long): String =
            "${OutsideHosts.liveRcData}/socket.io/1/?t=$nowMs&userType=scoring"

        fun socketUrl(sid: String): String = "${OutsideHosts.liveRcDataSocket}/socket.io/1/websocket/$sid"

        /** Origin do host do evento. */
        fun origin(urlId: String): String = OutsideHosts.liveRcTrack.format(urlId)

        /**
         * For example, account "42" gives room "t42".
         */
        fun room(accountId: String): String = "t$accountId"

        /** Fica com o sid: o trecho do corpo antes do primeiro ':'. */
        fun parseHandshake(body: String): String? = body.trim().substringBefore(':').ifBlank { null }

        /**
         * For example, joinFrame("42") produces 5:::{"name":"joinTrack","args":["t42"]}.
         */
        fun joinFrame(accountId: String): String = "5:::{\"name\":\"joinTrack\",\"args\":[\"${room(accountId)}\"]}"

        /** `5:::{"name":"<evento>","args":["<json serializado>"]}` -> (nome, payload-json). */
        fun parseEvent(frame: String): Pair<String, String>? {
            if (!frame.startsWith("5:::")) return null
            // Anything after the prefix that is not a JSON object, including invalid JSON, gives
            // null.
            val envelope = runCatching { json.parseToJsonElement(frame.removePrefix("5:::")) as? JsonObject }.getOrNull() ?: return null
            val name = (envelope["name"] as? JsonPrimitive)?.content ?: return null
            // Only the first argument is used, and only when it is a primitive. A missing or
            // non-primitive argument gives an empty payload, but the name is still returned.
            val arg = (envelope["args"] as? JsonArray)?.firstOrNull() as? JsonPrimitive
            return name to (arg?.content ?: "")
        }

        /** Payload de updateDriverData: objeto id -> valor; valores não primitivos viram "". */
        fun parseDriverMap(payload: String): Map<String, String> = runCatching {
            // A payload that is valid JSON but not an object gives an empty map. Invalid JSON is
            // caught by runCatching and also gives an empty map.
            val obj = json.parseToJsonElement(payload) as? JsonObject ?: return emptyMap()
            obj.mapValues { (_, v) -> (v as? JsonPrimitive)?.content ?: "" }
        }.getOrElse { emptyMap() }

        /**
         * Attempts 1, 2, 3 and 4 give 2, 4, 8 and 16 s. Attempt 5 and above give 32 s, capped to
         * 30 s. Clamping the shift at 5 keeps large attempt counts from overflowing.
         */
        fun reconnectDelay(attempt: Int): Long = minOf(30_000L, 1_000L shl minOf(attempt, 5))
    }
}
