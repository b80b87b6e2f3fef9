/*
 * Fills a LiveTelemetryRepository by hand, as the service would, and mounts LiveTimingHost over a
 * LiveTimingViewModel. It checks the live badge, the lapped marker and the reply to a forced
 * refresh. It also checks that a long press makes a favourite, a double tap sets the rival, and
 * tapping one's own row leads to the pit board and competitor callbacks. A coroutine on
 * Dispatchers.Default answers each refresh request with ALREADY_FRESH, and every wait idles the
 * main looper so the view model's queued work runs between checks.
 */
package com.elbevo.coach.presentation.live

import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.elbevo.coach.auth.Device
import com.elbevo.coach.data.repository.ConnectionState
import com.elbevo.coach.data.repository.LiveTelemetryRepository
import com.elbevo.coach.data.repository.RefreshResult
import com.elbevo.coach.domain.model.CompetitorTelemetry
import com.elbevo.coach.engine.car
import com.elbevo.coach.engine.snap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.BackendStandIn

/** Live timing as the program joins it: repository (filled by the service) -> view model -> host. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class LiveTimingHostTest {
    @get:Rule val compose = createComposeRule()
    private val backend = BackendStandIn().start()
    private val device = Device(backend)
    private val telemetry = LiveTelemetryRepository()
    /** Answers the refresh requests as the service does while its push source is up. */
    private val service = CoroutineScope(Dispatchers.Default)

    /**
     * The scope is cancelled first, so its refresh collector is gone before the backend stops.
     */
    @After fun stop() {
        service.cancel()
        backend.stop()
    }

    /**
     * Idles Robolectric's main looper on each poll, because main-thread work does not run while
     * the test thread is waiting; gives up after 10 seconds.
     */
    private fun until(condition: () -> Boolean) =
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Counts matching nodes instead of asserting, so it returns false, not an error, while the
     * text is absent; substring matching also finds marked names such as "★ Rui Cruz".
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun tableHighlightsRefreshesMarksFavouriteAndRivalAndNavigates() {
        runBlocking {
            // The connection and the first snapshot are in place before the view model is built,
            // so the first frame already has cars; the third car carries 4 where the other two
            // carry 5.
            telemetry.updateConnection(ConnectionState.CONNECTED)
            telemetry.updateSnapshot(
                snap(car(1, "B1", "Bruno Brito", 5, 44.1, number = 12), car(2, "T5", "Eu", 5, 43.8, number = 5), car(3, "C3", "Rui Cruz", 4, 46.0, number = 7)),
            )
        }
        // Each refresh request is answered at once with ALREADY_FRESH, which the screen reports as
        // "Já está actualizado".
        service.launch { telemetry.refreshRequests.collect { telemetry.publishRefreshOutcome(RefreshResult.ALREADY_FRESH) } }
        var opened: CompetitorTelemetry? = null
        var pitBoard = false
        var stopped = false
        compose.setContent {
            // The rival lives in composition state, so onSetRival feeds back into rivalTransponder
            // and the ◎ mark can appear.
            var rival by remember { mutableStateOf<String?>(null) }
            LiveTimingHost(
                LiveTimingViewModel(telemetry, device.favorites), myTransponder = "T5", rivalTransponder = rival,
                onSetRival = { rival = it }, onBack = {}, onPitBoard = { pitBoard = true },
                onOpenCompetitor = { opened = it }, onStop = { stopped = true },
            )
        }
        until { shows("Rui Cruz") }
        assertTrue(shows("REC") && shows("1L")) // live badge; Rui a lap down

        compose.onNodeWithContentDescription("Forçar actualização").performClick()
        until { shows("Já está actualizado") }

        compose.onNodeWithText("Rui Cruz").performTouchInput { longClick() }
        until { shows("★ Rui Cruz") }
        // The favourite is stored with its name and transponder, here C3.
        assertEquals(listOf("Rui Cruz" to "C3"), device.favorites.favoritePilots.value.map { it.name to it.transponder })

        compose.onNodeWithText("Bruno Brito").performTouchInput { doubleClick() }
        until { shows("◎ Bruno Brito") }

        // Tapping the row whose transponder matches myTransponder offers the pit board button,
        // which carries that car's number, #5.
        compose.onNodeWithText("Eu").performClick()
        until { shows("ABRIR PIT BOARD") }
        compose.onNodeWithText("▶ ABRIR PIT BOARD · #5").performClick()
        // The button hands the selected competitor to onOpenCompetitor.
        until { opened != null }
        assertEquals("T5", opened?.transponder)

        compose.onNodeWithText("PIT BOARD").performClick()
        compose.onNodeWithText("STOP").performClick()
        assertTrue(pitBoard && stopped)
    }
}
