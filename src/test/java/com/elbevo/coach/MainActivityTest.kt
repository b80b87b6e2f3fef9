package com.elbevo.coach

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elbevo.coach.service.PitwallForegroundService
import com.elbevo.coach.presentation.waitForText
import com.elbevo.coach.presentation.waitForNoText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStandIn
import stubs.googlesignin.useGoogleSignInStandIn
import stubs.timing.TimingSites

/** The app as Android starts it: the Hilt application, MainActivity from the manifest, the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val sites = TimingSites()
    private val backend = BackendStandIn()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun stop() {
        scenario?.close()
        sites.close()
        backend.stop()
    }

    private fun launch(intent: Intent? = null) {
        backend.start()
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
    }


    private fun back() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun launchShowsTheEventsListUnderTheTabs() {
        launch()
        compose.onNodeWithText("EM BREVE").performClick()
        compose.waitForText("Annecy Lake Trophy", 20_000)
        listOf("Corridas", "Equipa", "Definições").forEach { compose.onNodeWithText(it).assertExists() }
        // Admin is a tab for admins only.
        assertTrue(compose.onAllNodesWithText("Admin").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun navigationReachesTheScreensAndBackReturns() {
        launch()
        compose.onNodeWithText("EM BREVE").performClick()
        compose.waitForText("Annecy Lake Trophy", 20_000)
        compose.onNodeWithText("Annecy Lake Trophy").performClick()
        compose.waitForNoText("Corridas")
        back()
        compose.waitForText("Corridas", 20_000)

        compose.onNodeWithContentDescription("Organizadores").performClick()
        compose.waitForText("MRC Rheinau", 20_000)
        back()
        compose.onNodeWithText("Definições").performClick()
        compose.waitForText("CORRIDA SIMULADA", 20_000)
        compose.onNodeWithText("Corridas").performClick()

        // A live event: pick a pilot, the live service starts for them, the live table shows.
        compose.onNodeWithText("AO VIVO").performClick()
        // Newest first: today's Everlaps event comes before it.
        compose.waitForText("Trofeo Primavera Mini-Z", 20_000)
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Swiss Mini-Z Series Rd 2"))
        compose.onNodeWithText("Swiss Mini-Z Series Rd 2").performClick()
        compose.waitForText("Nina Brunner", 20_000)
        compose.onNodeWithText("Nina Brunner", substring = true).performClick()
        val started = shadowOf(ApplicationProvider.getApplicationContext<ElbeVoCoachApplication>()).nextStartedService
        assertEquals(PitwallForegroundService::class.java.name, started.component?.className)
        assertEquals("4711", started.getStringExtra(PitwallForegroundService.EXTRA_EVENT_ID))
        assertTrue(started.getStringExtra(PitwallForegroundService.EXTRA_PILOT_NAME)!!.endsWith("Nina Brunner"))
        compose.waitForText("PIT BOARD", 20_000)
        compose.onNodeWithText("PIT BOARD").performClick()
        compose.waitForNoText("PIT BOARD")
        back()
        compose.waitForText("PIT BOARD", 20_000)
    }

    @Test
    fun anInviteLinkSignsInFirstThenFillsTheTeamsRedeemField() {
        useGoogleSignInStandIn("ana@example.com")
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("pitwall://invites/ABCD1234"), ApplicationProvider.getApplicationContext(), MainActivity::class.java))
        compose.waitForText("Entrar com Google", 20_000)
        compose.onNodeWithText("Entrar com Google").performClick()
        compose.waitForText("ABCD1234", 20_000)
        compose.onNode(hasText("Equipa") and isSelectable()).assertIsSelected()
    }

    @Test
    fun anExpiredAppShowsOnlyTheWall() {
        backend.appValidUntil = "2020-01-31"
        backend.appMessage = "Esta build chegou ao fim."
        launch()
        compose.waitForText("Esta build chegou ao fim.", 20_000)
        compose.onNodeWithText("PERÍODO TERMINADO").assertExists()
        assertTrue(compose.onAllNodesWithText("Corridas").fetchSemanticsNodes().isEmpty())
    }
}
