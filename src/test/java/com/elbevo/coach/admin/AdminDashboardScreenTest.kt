/*
 * Renders AdminDashboardScreen with a view model built by adminViewModel, then bans a user,
 * creates a team and edits it through the screen's own dialogs. Each result is checked on the
 * BackendStandIn's records. Labels come from Textos in Portuguese, so the test clicks the texts
 * the screen shows. After each click, waitFor idles the main looper until the change is visible,
 * because the view model's coroutines only progress while the looper runs.
 */
package com.elbevo.coach.admin

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.elbevo.coach.auth.Device
import com.elbevo.coach.auth.waitFor
import com.elbevo.coach.data.local.AppLanguage
import com.elbevo.coach.i18n.Textos
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

/** The dashboard screen's own dialogs and buttons drive the jobs against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AdminDashboardScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val backend = BackendStandIn().start()

    @After
    fun tearDown() = backend.stop()

    /**
     * Looks up a Portuguese text by key, passing any arguments through for texts that take a
     * value, such as a count.
     */
    private fun text(chave: String, vararg args: Any) = Textos.get(AppLanguage.PT, chave, *args)

    /**
     * Text fields inside an open dialog, in the order the semantics tree gives them; the index
     * picks one of them.
     */
    private fun dialogField(index: Int) =
        compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[index]

    /** Scrolls the dashboard's list to the item showing [text]. */
    private fun scrollTo(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    /** Runs the main looper (the view model's coroutines resume there) until [done] holds. */
    private fun waitFor(done: () -> Boolean) = waitFor("the backend", done)

    @Test
    fun banAUserAndCreateAndEditATeamFromTheScreen() {
        Device(backend).signIn("ana@example.com")
        val viewModel = adminViewModel(backend, "admin@example.com")
        var back = false
        compose.setContent { AdminDashboardScreen(viewModel, onBack = { back = true }) }
        // Two users: Ana, and the admin account that adminViewModel signs in.
        waitFor { viewModel.state.value.dashboard.users.size == 2 }

        // Ana signed in first, so hers is the first card.
        scrollTo("ana@example.com")
        // Every user card has a ban button, so the first of them belongs to the first card, Ana's.
        compose.onAllNodesWithText(text("admin.banir"))[0].performClick()
        dialogField(0).performTextInput("spam")
        compose.onNodeWithText(text("admin.confirmar_ban")).performClick()
        waitFor { backend.user("ana@example.com")!!.banned }
        assertEquals("spam", backend.user("ana@example.com")!!.banReason)

        // The tab label carries the team count, which is 0 before any team is created.
        compose.onNodeWithText(text("admin.equipas_sessoes", 0)).performClick()
        scrollTo(text("admin.criar_equipa"))
        compose.onNodeWithText(text("admin.criar_equipa")).performClick()
        dialogField(0).performTextInput("Drako Racing")
        // The field at index 1 is left empty, and the backend then records the pilot name as
        // Piloto, as the assertion below expects.
        dialogField(2).performTextInput("ana@example.com")
        compose.onNodeWithText("Criar").performClick()
        waitFor { viewModel.state.value.dashboard.teams.isNotEmpty() }
        // single fails unless the dialog created exactly one team.
        val team = backend.teams.values.single()
        assertEquals("Drako Racing" to "Piloto", team.sessionName to team.pilotName)

        scrollTo(text("admin.editar"))
        compose.onNodeWithText(text("admin.editar")).performClick()
        // The chips lie below the small test screen's dialog, so the click goes through the semantics.
        compose.onNodeWithText("Ao Vivo").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText(text("admin.guardar_alteracoes")).performClick()
        // The wait polls the backend's own team record until its status turns live after the Ao
        // Vivo chip is chosen and saved.
        waitFor { team.status == "live" }

        // The back button must call the onBack passed to the screen.
        compose.onNodeWithContentDescription(text("comum.voltar")).performClick()
        assertTrue(back)
    }
}
