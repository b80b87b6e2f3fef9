/*
 * Builds the pit board from a SettingsRepository on a temp-file DataStore, a
 * LiveTelemetryRepository fed by race(), and a SuggestionRepository aimed at a MockWebServer. The
 * host's mode comes from stored settings and onModeChange writes it back, so a mode button takes
 * effect only after the settings round trip. One test switches through the four modes and checks
 * each is saved as pitBoardMode. The other, in list mode, drives the per-pilot follow controls and
 * the voice-alert switches, then sends a suggestion and reads the request it made. Both tests call
 * race() before host(), so the view model starts with the analysis already in the repository.
 */
package com.elbevo.coach.presentation.pitboard

import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.elbevo.coach.data.local.AppSettings
import com.elbevo.coach.data.local.SettingsRepository
import com.elbevo.coach.data.repository.ConnectionState
import com.elbevo.coach.data.repository.LiveTelemetryRepository
import com.elbevo.coach.data.repository.SuggestionRepository
import com.elbevo.coach.engine.FollowMode
import com.elbevo.coach.engine.LiveAlertType
import com.elbevo.coach.engine.RaceCoachEngine
import com.elbevo.coach.engine.car
import com.elbevo.coach.engine.snap
import com.elbevo.coach.i18n.TextosDeFora
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** O pit board como o programa o junta: repositório ao vivo -> PitBoardViewModel -> PitBoardHost. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class PitBoardHostTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Each test instance gets a new temp directory, so every test starts from default settings.
     */
    private val settings = SettingsRepository(
        PreferenceDataStoreFactory.create { File(createTempDirectory().toFile(), "pitwall_settings.preferences_pb") },
    )
    private val telemetry = LiveTelemetryRepository()
    private val backend = MockWebServer()
    /**
     * Set only by onStopSession.
     */
    private var stopped = false

    @After fun stop() = backend.shutdown()

    /**
     * A blocking read of the current settings, used to check what each tap saved.
     */
    private fun now() = runBlocking { settings.settings.first() }

    /** A corrida chega como o serviço a entrega: snapshots e a análise do coach do carro T5. */
    private fun race() = runBlocking {
        // The coach follows T5; every analysis it produces is written into the repository through
        // runBlocking.
        val coach = RaceCoachEngine(targetTransponder = "T5") { runBlocking { telemetry.updateAnalysis(it) } }
        telemetry.updateConnection(ConnectionState.CONNECTED)
        // Two snapshots, each given to the repository first and then to the coach, so the analysis
        // follows data the screen already holds.
        listOf(
            snap(car(1, "B1", "Bruno Brito", 1, 44.9, number = 12), car(2, "T5", "Eu", 1, 45.8, number = 5), car(3, "C3", "Rui Cruz", 1, 46.0, number = 7)),
            snap(car(1, "B1", "Bruno Brito", 2, 44.1, number = 12), car(2, "T5", "Eu", 2, 43.8, gapPrev = 0.4, number = 5), car(3, "C3", "Rui Cruz", 2, 45.0, gapPrev = 0.3, number = 7)),
        ).forEach { telemetry.updateSnapshot(it); coach.onSnapshot(it) }
    }

    private fun host() {
        val viewModel = PitBoardViewModel(
            telemetry, settings,
            SuggestionRepository(OkHttpClient(), Json { ignoreUnknownKeys = true }, backend.url("/").toString().trimEnd('/'), Dispatchers.IO),
            TextosDeFora(settings),
        )
        compose.setContent {
            // AppSettings() is shown until the DataStore emits its first value.
            val s by settings.settings.collectAsState(AppSettings())
            val scope = rememberCoroutineScope()
            // The mode comes from settings and onModeChange saves it, so the screen changes only
            // after the new mode is stored and collected again.
            PitBoardHost(
                viewModel, pilotName = "Eu", selectedTransponder = "T5", mode = s.pitBoardMode,
                onModeChange = { scope.launch { settings.setPitBoardMode(it) } },
                onShowHistory = {}, onPickMe = {}, onBrowse = {}, onStopSession = { stopped = true },
            )
        }
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** The view model works on the main looper: it runs between the checks. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun waitFor(text: String) = until { shows(text) }

    @Test
    fun theFourModesShowTheCoachAnalysisAndTheChoiceIsSaved() {
        race()
        host()
        waitFor("P2")
        assertTrue(shows("FRENTE") && !shows("TRÁS")) // MEDIUM, the default
        // T5's 43.8 lap is shown with a decimal comma and two decimals.
        compose.onNodeWithText("43,80").assertExists()

        compose.onNodeWithContentDescription("COMPLETO").performClick()
        waitFor("TRÁS")
        assertEquals(PitBoardMode.FULL, now().pitBoardMode)
        assertTrue(shows("BRUNO BRITO") || shows("Bruno Brito"))

        compose.onNodeWithContentDescription("COMPACTO").performClick()
        until { !shows("FRENTE") }
        assertEquals(PitBoardMode.COMPACT, now().pitBoardMode)

        compose.onNodeWithContentDescription("LISTA").performClick()
        waitFor("VOZ · PILOTOS A SEGUIR")
        assertEquals(PitBoardMode.LIST, now().pitBoardMode)
        assertTrue(shows("RUI CRUZ"))
    }

    @Test
    fun listFollowsPilotsAndTheAlertsSheetSavesItsSwitchesAndSendsTheSuggestion() {
        // Saved before the host is built, so the screen opens in list mode.
        runBlocking { settings.setPitBoardMode(PitBoardMode.LIST) }
        race()
        host()
        waitFor("RUI CRUZ")

        // Per-row speaker: with the follow off, the pilot joins the list and SELECTED starts.
        compose.onAllNodesWithText("🔇")[2].performClick()
        until { now().followMode == FollowMode.SELECTED }
        assertTrue("C3" in now().followedKeys)
        waitFor("1 em pista, de 1 que segues")
        compose.onNodeWithText("TODOS").performClick()
        until { now().followMode == FollowMode.ALL }
        // The follow switch turns the mode OFF but keeps C3 in followedKeys.
        compose.onNode(isToggleable()).performClick()
        until { now().followMode == FollowMode.OFF }
        assertTrue("C3" in now().followedKeys)

        compose.onNodeWithContentDescription("Intercom").performClick()
        waitFor("ALERTAS DA VOZ")
        // The sheet scrolls, so each control is scrolled into view before it is tapped.
        compose.onNodeWithText("Tempo de volta").performScrollTo().performClick()
        until { LiveAlertType.LAP_TIME !in now().liveAlerts }
        compose.onNodeWithText("SILENCIAR A VOZ").performClick()
        until { !now().ttsEnabled }

        // The reply is queued before the send; takeRequest waits up to 5 seconds, and the !! fails
        // the test if no request arrives.
        backend.enqueue(MockResponse().setBody("""{"id":"s1","status":"received"}"""))
        compose.onNodeWithText("Ex.: aviso quando alguém na frente comete um erro").performScrollTo().performTextInput("Avisar bandeira azul")
        compose.onNodeWithText("ENVIAR SUGESTÃO").performScrollTo().performClick()
        val sent = backend.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8()
        // The posted body must carry both the typed text and the session label; the body itself is
        // the failure message.
        assertTrue(sent, "Avisar bandeira azul" in sent && "Taça · Final A" in sent)
        waitFor("Obrigado")

        // Checked false first, so the later true can only come from tapping TERMINAR A SESSÃO.
        assertFalse(stopped)
        compose.onNodeWithText("TERMINAR A SESSÃO").performScrollTo().performClick()
        assertTrue(stopped)
    }
}
