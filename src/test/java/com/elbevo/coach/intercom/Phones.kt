package com.elbevo.coach.intercom

import android.Manifest
import android.app.Application
import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.elbevo.coach.auth.Device
import com.elbevo.coach.auth.offMain
import com.elbevo.coach.auth.waitFor
import com.elbevo.coach.data.repository.LiveTelemetryRepository
import com.elbevo.coach.engine.RaceAudioEngine
import com.elbevo.coach.i18n.TextosDeFora
import com.elbevo.coach.session.ConfiguracaoDaEquipa
import com.elbevo.coach.session.RaceSession
import com.elbevo.coach.session.RaceSessionRepository
import com.elbevo.coach.session.RaceSessionRole
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.backend.BackendStandIn

/** One phone with the app's intercom: its own account, settings, speech and IntercomEngine, joined as the app joins them. */
class Phone(backend: BackendStandIn, val email: String) {
    val device = Device(backend)
    val userId = device.signIn(email).user.id
    val sessions = RaceSessionRepository(device.client, device.json, backend.url, Dispatchers.IO)
    val audio = RaceAudioEngine(device.context)
    val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).also {
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("pt-PT"))
        it.onInitListener.onInit(TextToSpeech.SUCCESS)
    }
    val telemetry = LiveTelemetryRepository()
    val engine = IntercomEngine(
        device.context, IntercomAudioRouter(device.context), device.client, audio, device.settings, sessions, device.auth,
        TextosDeFora(device.settings),
    )
    val relay = CoachRelay(engine, RaceAudioPhraseSpeaker(audio), telemetry)
    val team = ConfiguracaoDaEquipa(device.settings, telemetry, sessions, device.auth, device.json)
    /** The participants this phone sees, as "name role mic". */
    fun roster(): Set<String> = engine.state.value.participants.mapTo(mutableSetOf()) {
        "${it.name} ${it.role}" + if (it.micMuted) " muted" else ""
    }

    /** Joins the team's room with a token from the backend, as the service does with the screen's intent. */
    fun joinDirect(race: RaceSession) {
        val token = offMain { sessions.liveKitToken(race.id).getOrThrow() }
        offMain { engine.connect(token.url, token.livekitToken, token.role!!.toIntercomRole()) }
    }
}

/** A pilot who owns a paid team session (set paid by the test alone) and a mechanic in it. */
class Team(backend: BackendStandIn) {
    val pilot = Phone(backend, "pilot@example.com")
    val mechanic = Phone(backend, "mechanic@example.com")
    val race: RaceSession

    init {
        backend.user(pilot.email)!!.subscribedUntil = Instant.now().plus(30, ChronoUnit.DAYS)
        race = offMain { pilot.sessions.createDraft("501", "Rotax Junior", "Pilot", null).getOrThrow() }
        offMain { pilot.sessions.putMember(race.id, mechanic.email, RaceSessionRole.MECHANIC, false).getOrThrow() }
    }

    fun bothJoined(join: Phone.() -> Unit = { joinDirect(race) }): Team = apply {
        pilot.join()
        mechanic.join()
        waitFor("both in the room") { pilot.engine.state.value.participants.size == 2 && mechanic.engine.state.value.participants.size == 2 }
    }
}

/** Two phones of one team per test, on the backend stand-in, with the microphone allowed; each test's phones leave and the backend stops after it. */
abstract class TeamRoomTest {
    protected val backend = BackendStandIn().start()
    protected val context: Context = ApplicationProvider.getApplicationContext()
    private val phones = mutableListOf<Phone>()

    @Before
    fun micAllowed() = shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)

    @After
    fun tearDown() {
        phones.forEach { it.engine.disconnect() }
        backend.stop()
        ShadowTextToSpeech.reset()
    }

    protected fun team() = Team(backend).also { phones += listOf(it.pilot, it.mechanic) }
}
