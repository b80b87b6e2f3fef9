package com.elbevo.coach.data.remote.everlaps

import android.util.Log
import com.elbevo.coach.data.remote.LiveEvent
import com.elbevo.coach.data.remote.OutsideHosts
import com.elbevo.coach.domain.model.RaceSnapshot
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
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * Cliente do live do Everlaps: um WebSocket sem autenticação cujas mensagens binárias são
 * decodificadas pelo [EverlapsProto]; [EverlapsLiveState] acumula a corrida e emite snapshots.
 */
class EverlapsLiveClient {

    /**
     * Read timeout 0 disables it, because a live socket can stay idle between frames. The 20 s
     * ping and the silence watchdog are what detect a dead connection instead.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    // Key = liveVersion; cada entrada guarda o instante da leitura e os ids ativos.
    private val activeCache = ConcurrentHashMap<Int, Pair<Long, Set<Int>>>()

    /** Baterias ativas, lidas do feed público de corridas do live. */
    suspend fun activeRaceIds(liveVersion: Int): Set<Int> {
        // Unsupported versions return at once, without a request and without touching the cache.
        val url = racesUrl(liveVersion) ?: return emptySet()
        // Cache curto: reaproveita a lista lida há menos de ACTIVE_CACHE_MS.
        activeCache[liveVersion]?.let { (at, ids) ->
            if (System.currentTimeMillis() - at < ACTIVE_CACHE_MS) return ids
        }
        return withContext(Dispatchers.IO) {
            val fresh = runCatching {
                client.newCall(
                    Request.Builder().url(url).header("User-Agent", "PitwallCoach (Android)").build(),
                ).execute().use { if (it.isSuccessful) parseActiveRaceIds(it.body?.string().orEmpty()) else emptySet() }
            }.getOrElse { emptySet() }
            // An empty set from a failed or unsuccessful request is cached as well, and reused for
            // ACTIVE_CACHE_MS like a real list.
            activeCache[liveVersion] = System.currentTimeMillis() to fresh
            fresh
        }
    }

    /**
     * Fluxo de eventos da corrida, com **reconexão automática** e backoff ([reconnectDelay]).
     * O [EverlapsLiveState] é mantido entre reconexões; quedas e reconexões chegam como
     * [LiveEvent.Status]. Termina quando o fluxo é cancelado ou a versão do live não é suportada.
     */
    fun stream(eventId: Int, liveVersion: Int): Flow<LiveEvent> = callbackFlow {
        // An unsupported version ends the flow after a single disconnected status.
        val url = liveUrl(eventId, liveVersion)
        if (url == null) {
            trySend(LiveEvent.Status(false, "live antigo do Everlaps ainda não suportado"))
            close()
            return@callbackFlow
        }
        val state = EverlapsLiveState()
        var attempt = 0
        val current = AtomicReference<WebSocket?>(null)
        val stopped = AtomicBoolean(false)
        val lastActivity = AtomicLong(System.currentTimeMillis())

        // Abre um socket do fluxo. Cada abertura zera o backoff; cada queda emite
        // LiveEvent.Status e agenda uma nova conexão após reconnectDelay (até stopped).
        fun open() {
            connect(
                url = url,
                state = state,
                onSocket = { current.set(it) },
                onFrame = { lastActivity.set(System.currentTimeMillis()) },
                onMessage = { trySend(it) },
                onFailure = { reason ->
                    trySend(LiveEvent.Status(false, reason))
                    if (!stopped.get()) {
                        // attempt counts failures since the last successful open, so the first
                        // retry already waits reconnectDelay(1) = 2 000 ms. Attempt 4 waits 16 000
                        // ms, and attempt 5 or more gives 32 000 ms, capped to 30 000.
                        attempt++
                        val delayMs = reconnectDelay(attempt)
                        // The delay runs on its own thread so the OkHttp callback thread is not
                        // blocked while waiting. An interrupted sleep drops this reconnect.
                        Thread {
                            try {
                                Thread.sleep(delayMs)
                            } catch (_: InterruptedException) {
                                return@Thread
                            }
                            // Re-checked after the sleep because the flow may have been closed
                            // during the delay.
                            if (!stopped.get()) {
                                open()
                            }
                        }.start()
                    }
                },
                onOpen = {
                    attempt = 0
                    lastActivity.set(System.currentTimeMillis())
                    trySend(LiveEvent.Status(true, "ligado"))
                },
            )
        }

        // Vigia de silêncio: sem nenhum frame por SILENCE_TIMEOUT_MS, cancela o socket e a
        // reconexão (via onFailure) assume.
        val watchdog = Thread {
            try {
                while (!stopped.get()) {
                    Thread.sleep(5_000)
                    if (System.currentTimeMillis() - lastActivity.get() > SILENCE_TIMEOUT_MS) {
                        // Resetting the clock here means the watchdog cancels at most once per
                        // SILENCE_TIMEOUT_MS, not every 5 s while a reconnect is still pending.
                        lastActivity.set(System.currentTimeMillis())
                        // OkHttp reports cancel() through onFailure, which feeds the normal
                        // reconnect path.
                        current.get()?.cancel()
                    }
                }
            } catch (_: InterruptedException) {
                // encerrado no awaitClose
            }
        }.apply { isDaemon = true; start() }

        open()
        awaitClose {
            // Set stopped before closing so the onClosed this close triggers does not schedule
            // another reconnect.
            stopped.set(true)
            watchdog.interrupt()
            current.get()?.close(1000, "bye")
        }
    }

    /**
     * Pilotos da bateria, lidos da primeira config de bateria que chegar pelo live ([peekHeat]).
     * Lista vazia se nada chegar dentro de [timeoutMs].
     */
    suspend fun peekDrivers(eventId: Int, liveVersion: Int, timeoutMs: Long = PEEK_TIMEOUT_MS): List<EverlapsDriver> =
        peekHeat(eventId, liveVersion, timeoutMs)?.drivers ?: emptyList()

    /**
     * Como [peekDrivers], mas devolve a config da bateria **inteira**. `null` se a versão do live
     * não for suportada, o socket falhar/fechar ou nada chegar dentro de [timeoutMs].
     */
    suspend fun peekHeat(eventId: Int, liveVersion: Int, timeoutMs: Long = PEEK_TIMEOUT_MS): EverlapsHeatConfig? {
        val url = liveUrl(eventId, liveVersion) ?: return null
        return withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine<EverlapsHeatConfig?> { cont ->
                val socket = client.newWebSocket(
                    Request.Builder().url(url).build(),
                    object : WebSocketListener() {
                        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                            // Procura a primeira config de bateria entre as mensagens do frame.
                            val heat = runCatching {
                                // Decode errors are swallowed, so a malformed frame just leaves
                                // the peek waiting until the timeout.
                                EverlapsProto.decode(bytes.toByteArray()).messages
                                    .filterIsInstance<EverlapsMessage.HeatConfig>()
                                    .firstOrNull()?.value
                            }.getOrNull()
                            // A config without drivers is skipped and the peek keeps waiting for a
                            // later frame.
                            if (heat != null && heat.drivers.isNotEmpty()) {
                                // The isActive guard matters because close() below fires onClosed,
                                // which would otherwise resume the continuation a second time.
                                if (cont.isActive) cont.resume(heat)
                                webSocket.close(1000, "peek")
                            }
                        }

                        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                            webSocket.close(1000, null)
                        }

                        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                            if (cont.isActive) cont.resume(null)
                        }

                        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                            if (cont.isActive) cont.resume(null)
                        }
                    },
                )
                // Also runs when withTimeoutOrNull expires, so a timed-out peek does not leave its
                // socket open.
                cont.invokeOnCancellation { socket.cancel() }
            }
        }
    }

    /**
     * Lê o estado atual de uma corrida por um instante: encerra no primeiro snapshot com
     * competidores. `null` se a versão do live não for suportada, o socket falhar/fechar ou
     * nada chegar dentro de [timeoutMs].
     */
    suspend fun peekSnapshot(eventId: Int, liveVersion: Int, timeoutMs: Long = PEEK_TIMEOUT_MS): RaceSnapshot? {
        val url = liveUrl(eventId, liveVersion) ?: return null
        return withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine<RaceSnapshot?> { cont ->
                val state = EverlapsLiveState()
                val socket = client.newWebSocket(
                    Request.Builder().url(url).build(),
                    object : WebSocketListener() {
                        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                            // Aplica as mensagens até a primeira que produzir um snapshot.
                            val snap = runCatching {
                                // state persists across frames, so earlier messages keep building
                                // it until one yields a snapshot with competitors.
                                EverlapsProto.decode(bytes.toByteArray()).messages
                                    .firstNotNullOfOrNull { state.apply(it) }
                            }.getOrNull()

                            if (snap != null && snap.competitors.isNotEmpty()) {
                                if (cont.isActive) cont.resume(snap)
                                webSocket.close(1000, "refresh")
                            }
                        }

                        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                            webSocket.close(1000, null)
                        }

                        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                            if (cont.isActive) cont.resume(null)
                        }

                        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                            if (cont.isActive) cont.resume(null)
                        }
                    },
                )
                cont.invokeOnCancellation { socket.cancel() }
            }
        }
    }

    private fun connect(
        url: String,
        state: EverlapsLiveState,
        onSocket: (WebSocket) -> Unit,
        onFrame: () -> Unit,
        onMessage: (LiveEvent) -> Unit,
        onFailure: (String) -> Unit,
        onOpen: () -> Unit,
    ) {
        val socket = client.newWebSocket(
            Request.Builder().url(url).build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    onOpen()
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    // Marked before decoding, so frames that fail to decode still keep the
                    // watchdog quiet.
                    onFrame() // qualquer frame (mesmo um ignorado) prova atividade → vigia de silêncio
                    val messages = try {
                        EverlapsProto.decode(bytes.toByteArray()).messages
                    } catch (e: Exception) {
                        Log.w("EverlapsLive", "frame ignorado: ${e.message}")
                        return
                    }
                    for (message in messages) {
                        // Each message is guarded on its own, so one bad message does not drop the
                        // rest of the frame.
                        try {
                            state.apply(message)?.let { onMessage(LiveEvent.Snapshot(it)) }
                        } catch (e: Exception) {
                            Log.w("EverlapsLive", "mensagem ignorada: ${e.message}")
                        }
                    }
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    onFrame() // frames de texto também contam como atividade
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    onFailure(t.message ?: "falha")
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(1000, null)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    // A normal server close is treated like a failure, so it also reconnects
                    // unless stopped.
                    onFailure("fechado")
                }
            },
        )
        // Every reconnect replaces the socket held in current, so the watchdog and awaitClose act
        // only on the newest one.
        onSocket(socket)
    }

    companion object {
        private const val PEEK_TIMEOUT_MS = 8_000L

        /** Sem nada chegar por este tempo = socket morto em silêncio → cancela e reconecta. */
        private const val SILENCE_TIMEOUT_MS = 45_000L

        // Validade do cache de corridas ativas.
        private const val ACTIVE_CACHE_MS = 60_000L

        /** Backoff exponencial com teto: 1s, 2s, 4s, 8s, 16s e 30s (patamar para sempre). */
        fun reconnectDelay(attempt: Int): Long =
            (1000L * (1L shl minOf(attempt, 5))).coerceAtMost(30_000L)

        /** Endereço do live por versão: **live[N].everlaps.com**; versões <= 1 não são suportadas. */
        fun liveUrl(eventId: Int, liveVersion: Int): String? =
            if (liveVersion <= 1) null else OutsideHosts.everlapsLiveSocket.format(liveVersion) + "/$eventId"

        /** Endereço da lista de corridas ativas da versão do live. */
        fun racesUrl(liveVersion: Int): String? =
            if (liveVersion <= 1) null else OutsideHosts.everlapsLive.format(liveVersion) + "/api/races"

        /** Ids do campo `id` de cada objeto do array JSON; conjunto vazio se o JSON for inválido. */
        fun parseActiveRaceIds(json: String): Set<Int> = runCatching {
            // Input that is not an array gives an empty set. Entries with a missing or non-numeric
            // id are skipped, and string ids still parse: [{"id":3},{"id":"7"},{"x":1}] gives {3,
            // 7}.
            val array = Json.parseToJsonElement(json) as? JsonArray
            (array ?: emptyList()).mapNotNull { element ->
                ((element as? JsonObject)?.get("id") as? JsonPrimitive)?.content?.toIntOrNull()
            }.toSet()
        }.getOrDefault(emptySet())
    }
}
