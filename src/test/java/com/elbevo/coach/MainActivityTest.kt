/*
 * Drives the whole app under Robolectric through Compose semantics queries, with MainActivity
 * launched by ActivityScenario against a BackendStandIn and TimingSites. Every test starts the
 * backend, through launch or directly, before the activity comes up. Steps then tap visible texts
 * and wait up to 20 seconds for texts to appear or vanish, because screens fill from background
 * work. Robolectric shadows stand in for what the screen cannot show: the service a pilot pick
 * starts and the microphone permission requests. Teardown closes the activity, the timing sites
 * and the backend in that order.
 */
package com.elbevo.coach

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elbevo.coach.service.PitwallForegroundService
import com.elbevo.coach.presentation.waitForText
import com.elbevo.coach.presentation.waitForNoText
import com.elbevo.coach.session.TeamDevice
import com.elbevo.coach.auth.offMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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
    /**
     * An empty rule hosts no content of its own; it attaches to whatever activity ActivityScenario
     * launches, so no compose query works before the scenario exists.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val sites = TimingSites()
    private val backend = BackendStandIn()
    /**
     * Stays null until an activity is launched; stop uses a safe call so a test that fails before
     * launching still tears down the servers.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * The activity is closed first, so it no longer reads from the timing sites and backend when
     * they stop.
     */
    @After fun stop() {
        scenario?.close()
        sites.close()
        backend.stop()
    }

    /**
     * The backend is started before the activity so the first screen's requests reach it. A null
     * intent launches MainActivity as the launcher would; any other intent, such as a deep link,
     * is delivered as given.
     */
    private fun launch(intent: Intent? = null) {
        backend.start()
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
    }


    /**
     * Back goes through the activity's OnBackPressedDispatcher on the activity's thread, so the
     * app's own back handling runs; it throws if no activity was launched.
     */
    private fun back() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Lazy lists compose only visible items, so the loop keeps trying to scroll the scrollable
     * node to a node containing the text until that succeeds or 20 seconds pass. The click then
     * takes the first of the substring matches, since more than one node may contain the text.
     */
    private fun scrollToAndTap(text: String) {
        compose.waitUntil(20_000) { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess }
        compose.onAllNodesWithText(text, substring = true).onFirst().performClick()
    }

    @Test
    fun launchShowsTheEventsListUnderTheTabs() {
        launch()
        // The event this test waits for is listed under the EM BREVE filter, so that filter is
        // chosen before the wait.
        compose.onNodeWithText("EM BREVE").performClick()
        compose.waitForText("Annecy Lake Trophy", 20_000)
        // These three tab labels must be present for an account that is not an admin.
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
        // The event screen replaces the tabbed list, so the Corridas tab vanishes; back must bring
        // it back.
        compose.waitForNoText("Corridas")
        back()
        compose.waitForText("Corridas", 20_000)

        // The organizers entry is an icon, so it is found by its content description rather than
        // by a text.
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
        // The event sits below newer ones in the live list, so the list is scrolled to it before
        // the tap.
        scrollToAndTap("Swiss Mini-Z Series Rd 2")
        compose.waitForText("Nina Brunner", 20_000)
        compose.onNodeWithText("Nina Brunner", substring = true).performClick()
        // nextStartedService returns the earliest start Robolectric recorded on the application.
        // Picking the pilot must have started PitwallForegroundService with event id 4711;
        // endsWith allows other text before the pilot's name in the extra.
        val started = shadowOf(ApplicationProvider.getApplicationContext<ElbeVoCoachApplication>()).nextStartedService
        assertEquals(PitwallForegroundService::class.java.name, started.component?.className)
        assertEquals("4711", started.getStringExtra(PitwallForegroundService.EXTRA_EVENT_ID))
        assertTrue(started.getStringExtra(PitwallForegroundService.EXTRA_PILOT_NAME)!!.endsWith("Nina Brunner"))
        // Tapping PIT BOARD opens a screen without that label, and back must return to the live
        // table showing it again.
        compose.waitForText("PIT BOARD", 20_000)
        compose.onNodeWithText("PIT BOARD").performClick()
        compose.waitForNoText("PIT BOARD")
        back()
        compose.waitForText("PIT BOARD", 20_000)
    }

    @Test
    fun anInviteLinkSignsInFirstThenFillsTheTeamsRedeemField() {
        useGoogleSignInStandIn("ana@example.com")
        // A VIEW intent aimed at MainActivity with a pitwall link carrying the code ABCD1234,
        // launched after the sign-in is primed with ana's account.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("pitwall://invites/ABCD1234"), ApplicationProvider.getApplicationContext(), MainActivity::class.java))
        compose.waitForText("Entrar com Google", 20_000)
        compose.onNodeWithText("Entrar com Google").performClick()
        // Once the sign-in completes, the code from the link shows and the Equipa tab is the
        // selected one, so the link is handled after the login, not dropped.
        compose.waitForText("ABCD1234", 20_000)
        compose.onNode(hasText("Equipa") and isSelectable()).assertIsSelected()
    }

    @Test
    fun anExpiredAppShowsOnlyTheWall() {
        // A validity date in the past, together with a message, must put up the wall alone, so no
        // Corridas tab is found.
        backend.appValidUntil = "2020-01-31"
        backend.appMessage = "Esta build chegou ao fim."
        launch()
        compose.waitForText("Esta build chegou ao fim.", 20_000)
        compose.onNodeWithText("PERÍODO TERMINADO").assertExists()
        assertTrue(compose.onAllNodesWithText("Corridas").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun thePilotSearchStartsEmptyEachVisitAndAnEventOpenedByItsIdCarriesItsName() {
        launch()
        // A search typed in the pilots of one visit doesn't filter the next visit's.
        tap("AO VIVO")
        // The first pass types a filter that hides Luca Meier; the second pass waits for Luca
        // Meier again before typing, which only succeeds if the search starts empty.
        repeat(2) {
            scrollToAndTap("Swiss Mini-Z Series Rd 2")
            compose.waitForText("Luca Meier", 20_000)
            // Typed through the field's action: a focused field would take the first back.
            compose.onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("Brunner")) }
            compose.waitForNoText("Luca Meier")
            // The first back leaves the pilot list for the event screen with RESULTADOS; the
            // second returns to the event list for the next pass.
            back(); compose.waitForText("RESULTADOS", 20_000); back()
        }

        // An organizer's event, opened by its id, gets its name in the top bar and in FAV.
        compose.onNodeWithContentDescription("Organizadores").performClick()
        compose.waitForText("MRC Rheinau", 20_000)
        tap("MRC Rheinau")
        scrollToAndTap("Rheinau Indoor Masters")
        compose.waitForText("RESULTADOS", 20_000)
        compose.waitForText("Rheinau Indoor Masters", 20_000)
        // Marking the event as a favourite and leaving it must list it under FAV with its
        // organizer's name next to it.
        compose.onNodeWithContentDescription("Favorito").performClick()
        back()
        tap("FAV")
        compose.waitForText("Rheinau Indoor Masters", 20_000)
        compose.onNodeWithText("MRC Rheinau", substring = true).assertExists()
    }

    @Test
    fun signingOutAndInAgainGoesThroughTheLogin() {
        // The sign-in is primed once, so each tap on Entrar com Google signs in as ana.
        useGoogleSignInStandIn("ana@example.com")
        launch()
        tap("Definições")
        // The login's Cancelar returns to the step that opened it.
        compose.onNodeWithText("ENTRAR COM GOOGLE").performScrollTo().performClick()
        compose.waitForText("Entrar com Google", 20_000)
        tap("Cancelar")
        compose.waitForText("ENTRAR COM GOOGLE", 20_000)
        // Two rounds show that after SAIR the next sign-in opens the login screen again instead of
        // going straight in.
        repeat(2) {
            compose.onNodeWithText("ENTRAR COM GOOGLE").performScrollTo().performClick()
            compose.waitForText("Entrar com Google", 20_000)
            tap("Entrar com Google")
            compose.waitForText("Sessão iniciada como ana@example.com", 20_000)
            compose.onNodeWithText("SAIR").performScrollTo().performClick()
            compose.waitForText("ENTRAR COM GOOGLE", 20_000)
        }
    }

    @Test
    fun theIntercomNamesTheTeamItWasEnteredFromAndItsRetryAsksForTheMic() {
        // The backend is started directly because the owner creates two draft teams for event 4711
        // before any activity exists; offMain keeps the main looper running while those calls
        // complete.
        backend.start()
        val owner = TeamDevice(backend, "ana@example.com").apply { grantTeamAccess() }
        listOf("Alfa", "Bravo").forEach { offMain { owner.repository.createDraft("4711", it, "Ana", null).getOrThrow() } }
        // launch is not used here because it would start the backend a second time.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        tap("Equipa")
        compose.waitForText("Acesso ilimitado", 20_000)
        // Alfa is entered and left with back, then Bravo is entered, so the intercom must name the
        // team entered last.
        for (team in listOf("Alfa", "Bravo")) {
            scrollToAndTap(team)
            scrollToAndTap("ENTRAR NO INTERCOM DESTA EQUIPA")
            compose.waitForText("Pronto para falar com a equipa $team", 20_000)
            if (team == "Alfa") back()
        }
        // Without the microphone, the join asked for it; so does "Tentar novamente".
        fun micRequest(): Int {
            // waitForIdle lets the permission request go out first. The activity's shadow records
            // the latest requestPermissions call; it must include RECORD_AUDIO, and its request
            // code is returned.
            compose.waitForIdle()
            var code = 0
            scenario!!.onActivity { code = shadowOf(it).lastRequestedPermission!!.apply { assertTrue(Manifest.permission.RECORD_AUDIO in requestedPermissions) }.requestCode }
            return code
        }
        val asked = micRequest()
        scrollToAndTap("Tentar novamente")
        // A request code different from the first shows that the retry made a new request rather
        // than the join's request being read again.
        assertNotEquals(asked, micRequest())
    }
}
