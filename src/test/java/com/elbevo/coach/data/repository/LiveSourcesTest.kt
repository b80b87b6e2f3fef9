/*
 * Checks the live-timing paths against a local server whose routes upgrade to websockets: ElbeVo
 * JSON frames, Everlaps binary frames built with Proto.field, the LiveRC socket.io handshake, and
 * the demo race. Each live test first calls repository.peekLiveNow for a one-shot view of who is
 * on track. It then streams the client directly, taking a fixed number of events under a
 * ten-second timeout, so a stalled stream fails instead of hanging. received collects every text
 * the clients send, letting tests assert the subscribe and heartbeat messages. The last test feeds
 * a demo snapshot into LiveTelemetryRepository with a fixed clock.
 */
package com.elbevo.coach.data.repository

import com.elbevo.coach.data.Proto.field
import com.elbevo.coach.data.TimingSite
import com.elbevo.coach.data.remote.DemoLiveTimingSource
import com.elbevo.coach.data.remote.DemoRaceSource
import com.elbevo.coach.data.remote.ElbeVoHttpApi
import com.elbevo.coach.data.remote.ElbeVoLiveTimingSource
import com.elbevo.coach.data.remote.ElbeVoWebSocketClient
import com.elbevo.coach.data.remote.LiveEvent
import com.elbevo.coach.data.remote.LiveNow
import com.elbevo.coach.data.remote.Participant
import com.elbevo.coach.data.remote.everlaps.EverlapsLiveClient
import com.elbevo.coach.data.remote.everlaps.EverlapsPortalApi
import com.elbevo.coach.data.remote.liverc.LiveRcLiveClient
import com.elbevo.coach.data.remote.liverc.LiveRcPortalApi
import com.elbevo.coach.domain.model.CompetitorTelemetry
import com.elbevo.coach.domain.model.LineState
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveSourcesTest {
    private val site = TimingSite()
    /**
     * Server listener callbacks run on MockWebServer's threads while the test thread reads, hence
     * a thread-safe list.
     */
    private val received = CopyOnWriteArrayList<String>()
    /**
     * Every live client is passed in, so peekLiveNow can reach whichever source an event id
     * selects.
     */
    private val repository = EventRepository(
        ElbeVoHttpApi(), EverlapsPortalApi(minIntervalMs = 0), EverlapsLiveClient(), ElbeVoWebSocketClient(),
        LiveRcPortalApi(), LiveRcLiveClient(),
    )

    @After fun close() = site.close()

    /** A websocket route: [onOpen] runs when the client connects, [reply] on each text it sends. */
    private fun socket(route: String, onOpen: (WebSocket) -> Unit = {}, reply: (WebSocket, String) -> Unit = { _, _ -> }) =
        site.on(route) {
            MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) = onOpen(webSocket)
                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Each text is recorded before the reply runs, so assertions see the client's
                    // messages in the order sent.
                    received += text
                    reply(webSocket, text)
                }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Answering the close completes the websocket closing handshake, so the
                    // client's socket can finish closing.
                    webSocket.close(code, null)
                }
            })
        }

    /**
     * Fields worth tracing: ABSOLUTTIME "0:03:40.100" becomes 220.1 seconds, and CONSISTENCY
     * "97,5%" uses a decimal comma and becomes 97.5. DELAYTIMEPREVIOUS "1 Lap" gives no numeric
     * gap. SECTIONNAME and GROUP join as "Buggy · Final A".
     */
    private val elbeVoFrame = """{"EVENT":{"CONFIG":{"NROFBESTLAPS":3,"PITLOOP":1},"METADATA":{"NAME":"Swiss Cup","SECTIONNAME":"Buggy",
        "GROUP":"Final A","RACETIME":"5:00","REMAININGTIME":"2:00","RACESTATE":"rsStarted","PERCENTAGE":60},"DATA":[{"INDEX":1,"VEHICLE":0,
        "PILOTNUMBER":12,"FIRSTNAME":"Ana","LASTNAME":"Lopes","TRANSPONDER":"1234","CLUB":"RC Bern","LAPS":9,"LAPTIME":"24.512",
        "ABSOLUTTIME":"0:03:40.100","BESTTIME":"24.100","DELAYTIMEFIRST":"","DELAYTIMEPREVIOUS":"1 Lap","CONSISTENCY":"97,5%","COLOR":9}]}}"""

    /**
     * Whatever the client sends is answered with a welcome, a frame with empty DATA, and then the
     * full frame. The checks below show that only the full frame produces a snapshot.
     */
    private fun elbeVoSocket() = socket("GET /websocket") { ws, _ ->
        ws.send("""{"type":"welcome"}""")
        ws.send("""{"EVENT":{"DATA":[]}}""")
        ws.send(elbeVoFrame)
    }

    @Test
    fun elbeVoSocketPeekAndStream() = runBlocking {
        elbeVoSocket()
        assertEquals(LiveNow("Buggy · Final A", listOf(Participant("12", "Ana Lopes", "1234", "RC Bern", ""))), repository.peekLiveNow("501"))
        // The client's first message is the subscription naming the event key, language and JSON
        // format.
        assertEquals("""{"EventKey":"501","Language":"en","Format":"JSON"}""", received.first())

        val events = withTimeout(10_000) { ElbeVoLiveTimingSource(ElbeVoWebSocketClient()).stream("501").take(2).toList() }
        // The stream opens with a connected status, and the next event is already the full frame,
        // so the welcome and empty frames produced nothing.
        assertEquals(LiveEvent.Status(true, "ligado"), events[0])
        val snapshot = (events[1] as LiveEvent.Snapshot).snapshot
        assertEquals(listOf("Swiss Cup", "Buggy · Final A", "5:00", "2:00"), snapshot.header.let { listOf(it.eventName, it.sessionName, it.raceTime, it.remaining) })
        // rsStarted marks the race running, and the CONFIG values turn on both the top-N and pit
        // displays.
        assertTrue(snapshot.header.isRunning && snapshot.showTopN && snapshot.showPit)
        assertEquals(CompetitorTelemetry(1, 12, "1234", "Ana Lopes", "RC Bern", "", 9, 24.512, 220.1, 24.1, 0.0, null, null, 97.5,
            null, null, 0, 0, LineState.LAST_LAP, 0, "", "", 0), snapshot.competitors.single())
    }

    /**
     * The home list flags event 12 as live with liveversion 7, which is why the socket route is
     * /live7/12 and the stream call takes 12 and 7.
     */
    private val home = """{"currentEvents":[{"eventid":12,"title":"Kart Live","livetiming":true,"liveversion":7}]}"""
    private val driver = field(16, field(1, 5), field(2, "Rui"), field(3, "Costa"), field(4, "PT"), field(8, 777), field(9, field(1, 7)), field(10, 2))
    private val heatConfig = field(1, field(16, field(1, "Kart Trophy"), field(2, "Heat 1"), field(8, field(1, 1), field(2, field(1, 300_000))), driver))
    // Field 8 holds the car's EverlapsStatus: 1, in progress.
    private val standings = field(1, field(2, field(1, field(1, 5), field(2, field(1, 3), field(2, 90_000)), field(3, field(1, 30_100)),
        field(4, field(1, 29_500)), field(6, field(2, 3_000)), field(8, 1))))
    private val status = field(1, field(1, field(1, 1), field(5, 60_000), field(7, field(1, 240_000))))

    @Test
    fun everlapsSocketPeekAndStream() = runBlocking {
        site.on("POST /api/frontend/events/home-events", home)
        // The heat config, standings and status are concatenated and sent as a single binary frame
        // on connect.
        socket("GET /live7/12", onOpen = { it.send((heatConfig + standings + status).toByteString()) })
        assertEquals(LiveNow("Heat 1", listOf(Participant("7", "Rui Costa", "777", "", "PT"))), repository.peekLiveNow("ev-12"))

        val events = withTimeout(10_000) { EverlapsLiveClient().stream(12, 7).take(3).toList() }
        assertEquals(LiveEvent.Status(true, "ligado"), events[0])
        // The snapshot checked is the third event, after the status and one more event.
        val snapshot = (events[2] as LiveEvent.Snapshot).snapshot
        assertEquals(listOf("Kart Trophy", "Heat 1"), listOf(snapshot.header.eventName, snapshot.header.sessionName))
        // 20 matches 60 s out of the 300 s set in the heat config.
        assertEquals(20, snapshot.header.percentage)
        assertTrue(snapshot.header.isRunning)
        // Millisecond values become seconds: 90_000 is 90.0, 30_100 is 30.1, 29_500 is 29.5. The
        // average of 30.0 matches 90 s over 3 laps.
        assertEquals(CompetitorTelemetry(1, 7, "777", "Rui Costa", "", "PT", 3, 30.1, 90.0, 29.5, 30.0, 1.5, 0.0, null,
            null, null, 1, 0, LineState.PASSED, 0, "", "", 0), snapshot.competitors.single())
    }

    private fun liveRcSite(rowsAfter: String) {
        // The scoring page supplies the account id 77 through trackInfo, and the handshake reply
        // supplies the session id sid1 used in the websocket path.
        site.on("GET /trackx/live/scoring/", """<script>var trackInfo = {"url_id":"trackx","name":"Track X","account_id":"77"};</script>""")
            .on("GET /socket.io/1/?t=", "sid1:60:60:websocket")
        socket("GET /socket.io/1/websocket/sid1", onOpen = { it.send("1::"); it.send("2::") }) { ws, text ->
            if (text == rowsAfter) {
                ws.send("""5:::{"name":"updateRaceData","args":["x"]}""")
                ws.send("""5:::{"name":"updateDriverData","args":["{\"p1\":\"1\"}"]}""")
            }
        }
    }

    @Test
    fun liveRcSocketPeekAndStreamGoAsFarAsTheRowsAllow() = runBlocking {
        liveRcSite(rowsAfter = "2::")
        // Row fields are split by a delimiter the code withholds, so a row is read as its position only.
        assertEquals(LiveNow("", listOf(Participant("", "Piloto 1", "lrc-p1", "", ""))), repository.peekLiveNow("lrc-trackx"))
        // The handshake is sent with an Origin header naming the track page, without a trailing
        // slash.
        assertEquals(site.server.url("/trackx").toString().trimEnd('/'), site.request("GET /socket.io/1/?t=").getHeader("Origin"))
        // The client joins the track as "t" plus the account id, then answers the server's "2::"
        // with its own "2::", and that answer triggers the rows.
        assertEquals(listOf("""5:::{"name":"joinTrack","args":["t77"]}""", "2::"), received.toList())

        val events = withTimeout(10_000) { LiveRcLiveClient().stream("77", "trackx").take(3).toList() }
        assertEquals(LiveEvent.Status(true, "ligado"), events[0])
        // After the status come two snapshots, the first empty and the second holding the single
        // row from updateDriverData.
        assertEquals(listOf(0, 1), events.drop(1).map { (it as LiveEvent.Snapshot).snapshot.competitors.size })
    }

    @Test
    fun demoRaceAndTheTelemetryStore() = runBlocking {
        // A speedFactor of 1000 makes the demo race run fast enough to reach mid-race within the
        // test.
        val events = DemoLiveTimingSource(DemoRaceSource(speedFactor = 1000.0), "Eu", 31).stream("demo")
        assertEquals(LiveEvent.Status(true, "demo"), events.first())
        // Item 161 is the snapshot at 150 s: the pitwall seat, shown under the given name, is credited two laps.
        val snapshot = (events.drop(161).first() as LiveEvent.Snapshot).snapshot
        assertEquals(50, snapshot.header.percentage)
        val me = snapshot.competitors.first()
        // The seat shown under the given name leads, in car 5, with 8 laps, and is given the fixed
        // transponder "DEMO-ME".
        assertEquals(listOf(1, 5, 8), listOf(me.position, me.carNumber, me.completedLaps))
        assertEquals("Eu" to "DEMO-ME", me.pilotName to me.transponder)

        // A fixed clock makes the recorded snapshot time exactly 42.
        val telemetry = LiveTelemetryRepository().apply { clockMs = { 42L } }
        telemetry.updateSnapshot(snapshot)
        telemetry.updateConnection(ConnectionState.CONNECTED)
        assertEquals(listOf(42L), telemetry.lastSnapshotAtFlow.replayCache)
        // Clearing the previous race empties the snapshot replay but leaves the connection state
        // in place.
        telemetry.limparCorridaAnterior()
        assertTrue(telemetry.snapshotFlow.replayCache.isEmpty())
        assertEquals(listOf(ConnectionState.CONNECTED), telemetry.connectionFlow.replayCache)
        assertFalse(telemetry.requestRefresh())
    }
}
