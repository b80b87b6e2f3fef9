package com.elbevo.coach.service

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.core.app.ApplicationProvider
import com.elbevo.coach.auth.AuthRepository
import com.elbevo.coach.auth.SessionStore
import com.elbevo.coach.data.local.AppLanguage
import com.elbevo.coach.data.local.SettingsRepository
import com.elbevo.coach.data.remote.DemoRaceSource
import com.elbevo.coach.data.remote.ElbeVoWebSocketClient
import com.elbevo.coach.data.remote.everlaps.EverlapsLiveClient
import com.elbevo.coach.data.remote.everlaps.EverlapsPortalApi
import com.elbevo.coach.data.remote.liverc.LiveRcLiveClient
import com.elbevo.coach.data.remote.liverc.LiveRcPortalApi
import com.elbevo.coach.data.repository.ConnectionState
import com.elbevo.coach.data.repository.LapRepository
import com.elbevo.coach.data.repository.LiveTelemetryRepository
import com.elbevo.coach.data.repository.RefreshResult
import com.elbevo.coach.di.DatabaseModule
import com.elbevo.coach.domain.model.RaceSnapshot
import com.elbevo.coach.engine.RaceAudioEngine
import com.elbevo.coach.i18n.TextosDeFora
import com.elbevo.coach.intercom.CoachRelay
import com.elbevo.coach.intercom.IntercomAudioRouter
import com.elbevo.coach.intercom.IntercomConnection
import com.elbevo.coach.intercom.IntercomEngine
import com.elbevo.coach.intercom.RaceAudioPhraseSpeaker
import com.elbevo.coach.session.RaceSessionRepository
import java.io.File
import java.util.Base64
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Provider
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.elbevo.ElbeVoServer
import stubs.everlaps.EverlapsServer
import stubs.liverc.LiveRcServer

/** The live jobs through the service as the app starts it, fed by the timing stand-ins or the demo. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ServiceTestApp::class)
class PitwallForegroundServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val settings = SettingsRepository(
        PreferenceDataStoreFactory.create { File(createTempDirectory().toFile(), "pitwall_settings.preferences_pb") },
    )
    private val telemetry = LiveTelemetryRepository()
    private val laps = DatabaseModule.provideLapDao(DatabaseModule.provideDatabase(app))
    private val audio = RaceAudioEngine(app)
    /**
     * Taken right after the audio engine is built, so the shadow wraps that engine's TextToSpeech
     * instance.
     */
    private val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    private val json = Json { ignoreUnknownKeys = true }
    private val auth = AuthRepository(OkHttpClient(), json, SessionStore(app))
    private val sessions = RaceSessionRepository(OkHttpClient(), json)
    private val intercom = IntercomEngine(app, IntercomAudioRouter(app), OkHttpClient(), audio, settings, sessions, auth, TextosDeFora(settings))
    private val relay = CoachRelay(intercom, RaceAudioPhraseSpeaker(audio), telemetry)
    private val stops = mutableListOf<() -> Unit>()
    private var controller: ServiceController<PitwallForegroundService>? = null

    init {
        // The service's default Portuguese voice is made available before init success is fired,
        // so speech works from the start.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("pt-PT"))
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // When the service is created, this hand-built injector fills its members; providers that
        // return shared instances (audio, telemetry, settings, intercom, relay, auth, sessions)
        // let the test observe the same objects the service uses.
        ServiceTestApp.inject = {
            PitwallForegroundService_MembersInjector.create(
                Provider { audio }, Provider { ElbeVoWebSocketClient() }, Provider { DemoRaceSource(speedFactor = 200.0) },
                Provider { EverlapsLiveClient() }, Provider { LiveRcPortalApi() }, Provider { LiveRcLiveClient() },
                Provider { EverlapsPortalApi() }, Provider { telemetry }, Provider { LapRepository(laps) }, Provider { settings },
                Provider { intercom }, Provider { relay }, Provider { auth }, Provider { sessions }, Provider { TextosDeFora(settings) },
            ).injectMembers(it)
        }
    }

    @After fun stop() {
        stops.forEach { it() }
        ShadowTextToSpeech.reset()
    }

    /**
     * The first call creates the service with start id 1; later calls redeliver a new intent to
     * the same service with start id 2 instead of building another.
     */
    private fun live(eventId: String, pilot: String? = null, transponder: String? = null): PitwallForegroundService {
        val intent = Intent(app, PitwallForegroundService::class.java)
            .putExtra(PitwallForegroundService.EXTRA_EVENT_ID, eventId)
            .putExtra(PitwallForegroundService.EXTRA_PILOT_NAME, pilot)
            .putExtra(PitwallForegroundService.EXTRA_TRANSPONDER, transponder)
        val running = controller
        if (running != null) return running.withIntent(intent).startCommand(0, 2).get()
        val started = Robolectric.buildService(PitwallForegroundService::class.java, intent).create().startCommand(0, 1)
        controller = started
        stops += { started.destroy() }
        return started.get()
    }

    /**
     * Polls up to 750 times, 20 ms apart (about 15 s), returning the first non-null value; fail is
     * declared void, so the throw gives the function its return type.
     */
    private fun <T> waitFor(what: String, get: () -> T?): T {
        repeat(750) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(20)
        }
        fail("no $what")
        throw AssertionError()
    }

    /**
     * Null until the latest snapshot lists the given transponder, which suits waitFor.
     */
    private fun snapshotWith(transponder: String): RaceSnapshot? =
        telemetry.snapshotFlow.replayCache.lastOrNull()?.takeIf { s -> s.competitors.any { it.transponder == transponder } }

    /**
     * Text line of the most recently posted notification.
     */
    private fun notificationText(): String = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.last().extras.getCharSequence("android.text").toString()

    /**
     * The earlier outcome is kept so the wait accepts only a new one, compared by identity, since
     * an equal earlier result would otherwise pass at once.
     */
    private fun refreshResult(): RefreshResult {
        val before = telemetry.refreshOutcomes.replayCache.lastOrNull()
        assertTrue(telemetry.requestRefresh())
        return waitFor("refresh outcome") { telemetry.refreshOutcomes.replayCache.lastOrNull()?.takeIf { it !== before }?.result }
    }

    @Test
    fun elbeVoHeatFeedsTheRepositorySpeaksSavesLapsAndAnswersRefreshes() {
        // The server reads time from this counter, so the test moves the heat forward by adding to
        // it.
        val clock = AtomicLong(System.currentTimeMillis())
        val site = ElbeVoServer { clock.get() }.start().also { it.pointApp() }
        stops += { site.stop() }
        clock.addAndGet(40_000) // 30 s into the Mini-Z final
        val service = live("4711", "Luca Meier", "3051201")

        waitFor("Luca on the table") { snapshotWith("3051201") }
        assertEquals(ConnectionState.CONNECTED, telemetry.connectionFlow.replayCache.last())
        // Six more seconds let the pilot finish a lap that gets saved.
        clock.addAndGet(6_000)
        val lap = waitFor("a saved lap") { runBlocking { laps.getLapsForPilot("4711", "Luca Meier").first() }.firstOrNull() }
        assertEquals("3051201", lap.transponder)
        assertTrue(lap.sessionName, "Mini-Z" in lap.sessionName)
        waitFor("the lap in the notification") { notificationText().takeIf { "Volta" in it } }
        assertTrue(tts.spokenTextList.isNotEmpty())
        // While connected and receiving data, a refresh reports the data as already fresh.
        assertEquals(RefreshResult.ALREADY_FRESH, refreshResult())

        runBlocking { settings.setLanguage(AppLanguage.EN) }
        // A language change in settings reaches the running service without a restart.
        waitFor("English coach") { service.coachLanguage.takeIf { it == AppLanguage.EN } }

        // Stopping the server must show up as a disconnect, an English notification text after the
        // switch above, and a failed refresh.
        site.stop()
        waitFor("the lost connection") { telemetry.connectionFlow.replayCache.last().takeIf { it == ConnectionState.DISCONNECTED } }
        waitFor("the lost connection in the notification") { notificationText().takeIf { it == "Connection lost. Reconnecting…" } }
        assertEquals(RefreshResult.FAILED, refreshResult())
    }

    @Test
    fun demoRaceRunsTheSamePathWithoutNetwork() {
        live(PitwallForegroundService.DEMO_EVENT_ID, pilot = "Ana")
        val snapshot = waitFor("the demo") { snapshotWith(DemoRaceSource.ME_TRANSPONDER) }
        assertEquals("Ana", snapshot.competitors.first { it.transponder == DemoRaceSource.ME_TRANSPONDER }.pilotName)
        // Demo laps are stored under the event id "demo".
        waitFor("a demo lap") { runBlocking { laps.getLapsForPilot("demo", "Ana").first() }.firstOrNull() }
        waitFor("the analysis") { telemetry.analysisFlow.replayCache.lastOrNull() }
        // Once the demo has run out, a refresh has no source to ask.
        waitFor("the end of the demo") { refreshResult().takeIf { it == RefreshResult.FAILED } }
    }

    @Test
    fun sourcesArePickedByTheEventId() {
        // Both servers are pointed at before the events start, so each source finds its host.
        val everlaps = EverlapsServer().start().also { it.pointApp() }
        val liveRc = LiveRcServer().start().also { it.pointApp() }
        stops += { everlaps.stop(); liveRc.stop() }

        // An "ev-" event id runs against the Everlaps server.
        live("ev-9101", "Tiago Rocha", "8812011")
        waitFor("the Everlaps final") { snapshotWith("8812011") }

        live("lrc-hotlapsraceway")
        waitFor("LiveRC's missing data host") { telemetry.connectionFlow.replayCache.last().takeIf { it == ConnectionState.DISCONNECTED } }
        // No language was set in this test, so the notification is in Portuguese.
        waitFor("the lost connection in the notification") { notificationText().takeIf { it == "Ligação perdida. A reconectar…" } }
    }

    @Test
    fun intercomJoinAndLeaveActions() {
        val join = Intent(app, PitwallForegroundService::class.java).setAction(PitwallForegroundService.ACTION_INTERCOM_JOIN)
        // Joining without URL or token only shows that both are missing.
        val controller = Robolectric.buildService(PitwallForegroundService::class.java, join).create().startCommand(0, 1)
        assertEquals("Intercom · URL/token em falta", notificationText())

        // A listener's token for room "box" (the LiveKit stand-in reads its claims).
        val claims = """{"sub":"u1","name":"Box","video":{"room":"box","canPublish":false},"exp":${System.currentTimeMillis() / 1000 + 3600}}"""
        // The claims form the middle part, base64url encoded without padding, between fixed first
        // and last parts.
        val token = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toByteArray()) + ".x"
        controller.withIntent(
            Intent(join).putExtra("intercomUrl", "wss://intercom.test").putExtra("intercomToken", token).putExtra("intercomRole", "AUDIENCE"),
        ).startCommand(0, 2)
        // A listener joins with the mic off, which the notification shows as its intercom line.
        waitFor("the intercom line") { notificationText().takeIf { it.startsWith("Intercom · mic desligado · ") } }
        waitFor("the room joined") { intercom.state.value.connection.takeIf { it == IntercomConnection.CONNECTED } }

        // Without a live event the service only stood for the intercom: leaving stops it.
        controller.withIntent(Intent(app, PitwallForegroundService::class.java).setAction(PitwallForegroundService.ACTION_INTERCOM_LEAVE)).startCommand(0, 3)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        waitFor("the room left") { intercom.state.value.connection.takeIf { it == IntercomConnection.DISCONNECTED } }
    }
}
