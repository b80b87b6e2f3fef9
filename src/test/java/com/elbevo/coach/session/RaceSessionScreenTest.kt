/*
 * Drives the team session screen under Robolectric against a BackendStandIn started for each test
 * instance, with TeamDevice supplying signed-in view models. Each test composes RaceSessionScreen
 * through RaceSessionScreenFor with a Host whose mutable states act as the screen's outside
 * inputs. It then clicks through semantics actions and waits on view model state with until before
 * checking the UI or the session the backend returned. One test covers team creation, first
 * blocked and then allowed; the other covers an invite's notification carrying its code to a
 * second account that redeems it.
 */
package com.elbevo.coach.session

import android.app.NotificationManager
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.assertIsEnabled
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class RaceSessionScreenTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Started in the field initialiser, so each test instance gets its own backend, and tearDown
     * stops it after every test.
     */
    private val backend = BackendStandIn().start()

    @After
    fun tearDown() = backend.stop()

    /**
     * Holds the states the screen receives from its caller; tests write them to simulate a
     * prefilled invite code or picker results, and read the subscription dialog flag.
     */
    private class Host {
        val prefilledInviteCode = mutableStateOf<String?>(null)
        val showSubscriptionDialog = mutableStateOf(false)
        // Seven slots because RaceSessionScreenFor passes picked[0] through picked[6] by position;
        // a shorter list would throw when composing.
        val picked = List(7) { mutableStateOf<String?>(null) }
    }

    @androidx.compose.runtime.Composable
    private fun screen(vm: RaceSessionViewModel, host: Host) =
        RaceSessionScreenFor(vm, host.prefilledInviteCode, host.showSubscriptionDialog, host.picked)

    // Clicks through the semantics action: Robolectric can't inject touches into a dialog's window.
    private fun SemanticsNodeInteraction.click() = performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Scrolls the scrollable container until a node with this text is composed; it throws when
     * nothing matches, so callers that expect a changing list wrap it in runCatching.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    @Test
    fun creatingATeamIsBlockedWithoutTeamAccessThenMadeThroughTheForm() {
        val owner = TeamDevice(backend, "ana@example.com")
        val host = Host()
        compose.setContent { screen(owner.viewModel, host) }
        // Without team access this label is on screen before any click.
        compose.onNodeWithText("Sem passe de equipa").assertExists()
        // The list may still change as the account and pass replies land: scroll until the button stays.
        compose.waitUntil(10_000) {
            runCatching { scrollTo("CRIAR EQUIPA") }
            compose.onAllNodesWithText("CRIAR EQUIPA").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("CRIAR EQUIPA").click()
        // Without access the click only raises the host's subscription dialog flag, and no session
        // is created.
        assertTrue(host.showSubscriptionDialog.value)

        // Access is changed on the backend, so refresh is needed, and until waits for unlimited
        // before the form is used.
        owner.grantTeamAccess()
        owner.viewModel.refresh()
        owner.viewModel.until { it.unlimited }
        // The pilot picker hands back a pilot for the team to create: the form opens filled in.
        host.picked[1].value = "Hugo Martin"; host.picked[2].value = "7723301"; host.picked[3].value = "Drako Racing"
        // The assertion below expects slots 1 to 4 to land as pilot name, transponder, class name
        // and event id; "4711" differs from the screen's fixed "4720", so the created session
        // shows that the picked event won.
        host.picked[4].value = "4711"
        // Lets the recomposition with the filled form finish before the start button is checked as
        // enabled.
        compose.waitForIdle()
        compose.onNodeWithText("INICIAR SESSÃO DE EQUIPA").assertIsEnabled().click()
        // single() also checks that the click created exactly one session.
        val team = owner.viewModel.until { it.sessions.isNotEmpty() }.sessions.single()
        assertEquals(listOf("4711", "Drako Racing", "Hugo Martin", "7723301"), listOf(team.eventId, team.className, team.pilotName, team.transponder))
    }

    @Test
    fun anInviteCardPostsItsCodeAndTheNotificationsCodeIsRedeemed() {
        // The owner's draft exists before composing, so the screen opens with a team that can
        // issue invites.
        val owner = TeamDevice(backend, "ana@example.com").apply { grantTeamAccess() }
        owner.viewModel.createDraft("4720", "Drako Racing", "Hugo Martin", null)
        owner.viewModel.until { it.sessions.isNotEmpty() }
        val member = TeamDevice(backend, "bea@example.com")
        val ownerHost = Host()
        val memberHost = Host()
        val onMember = mutableStateOf(false)
        // One composition switches between the owner's and the member's screens through onMember,
        // so one compose rule serves both accounts.
        compose.setContent { if (onMember.value) screen(member.viewModel, memberHost) else screen(owner.viewModel, ownerHost) }

        scrollTo("GERAR CÓDIGO QR PARA Coach")
        compose.onNodeWithText("GERAR CÓDIGO QR PARA Coach").click()
        // The code is read from the view model, then scrolled into view so that the invite card is
        // composed.
        val code = owner.viewModel.until { it.invite != null }.invite!!.code
        compose.waitForIdle()
        scrollTo(code)
        val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java)
        // single() requires exactly one posted notification; its content intent carries the code
        // in the prefilled_invite_code extra.
        val posted = shadowOf(manager).allNotifications.single()
        val intent = shadowOf(posted.contentIntent).savedIntent
        assertEquals(code, intent.getStringExtra("prefilled_invite_code"))

        // The host hands the tapped notification's code to the team screen, which redeems it.
        memberHost.prefilledInviteCode.value = intent.getStringExtra("prefilled_invite_code")
        // Recomposes with the member's view model, which now sees the code set just above.
        onMember.value = true
        compose.waitForIdle()
        scrollTo("Usar convite")
        compose.onNodeWithText("Usar convite").click()
        // The join message is checked only after the accept finished and loading cleared.
        member.viewModel.until { it.inviteAccepted && !it.loading }
        compose.onNodeWithText("Entraste na equipa Drako Racing.").assertExists()
        // A second code is prefilled without switching screens; the test expects the redeem to
        // fail with the convite_nao_encontrado text from textos.
        memberHost.prefilledInviteCode.value = "ZZZZ9999"
        compose.waitForIdle()
        compose.onNodeWithText("Usar convite").click()
        val notFound = member.textos("equipa.convite_nao_encontrado")
        member.viewModel.until { it.message == notFound }
        // onFirst because the message may appear in more than one node.
        compose.onAllNodesWithText(notFound).onFirst().assertExists()
    }
}

/**
 * Maps the Host's states onto RaceSessionScreen's positional parameters, with event "4720" fixed
 * and no-op callbacks, so leaving the screen does nothing in these tests.
 */
@androidx.compose.runtime.Composable
private fun RaceSessionScreenFor(
    vm: RaceSessionViewModel, code: MutableState<String?>, dialog: MutableState<Boolean>, picked: List<MutableState<String?>>,
) = RaceSessionScreen(
    vm, "4720", code, dialog, picked[0], picked[1], picked[2], picked[3], picked[4], picked[5], picked[6],
    onPickPilot = {}, onPickEvent = {}, onOpenIntercom = {}, onLogin = {},
)
