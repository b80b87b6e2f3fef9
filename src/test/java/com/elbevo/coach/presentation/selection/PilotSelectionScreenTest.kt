/*
 * Drives the pilot selection screen under Robolectric against the ElbeVo server started per test
 * instance, and checks what the screen reports through its callbacks and what it writes to the
 * settings and favourites stores. Each test calls show(), which builds the view model, loads event
 * "4711" and records every callback as a string in picked, so the assertions read both the content
 * and the order of the user's choices. One test follows a pilot from the heat on track and picks
 * from it; the other opens all classes, searches, marks a favourite, picks and steps back twice.
 */
package com.elbevo.coach.presentation.selection

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.elbevo.coach.data.remote.RaceClass
import com.elbevo.coach.engine.FollowMode
import com.elbevo.coach.presentation.Catalogo
import com.elbevo.coach.presentation.waitFor
import com.elbevo.coach.presentation.waitForNoText
import com.elbevo.coach.presentation.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.elbevo.ElbeVoServer

@RunWith(RobolectricTestRunner::class)
class PilotSelectionScreenTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Property initialisers run in order, so the server is started and the app pointed at it
     * before Catalogo is built on the next line; stop() shuts both down after each test.
     */
    private val site = ElbeVoServer().start().also { it.pointApp() }
    private val app = Catalogo()
    /**
     * One entry per callback in call order; a pilot pick is recorded as "sectionId className
     * pilotName", which the assertions match on.
     */
    private val picked = mutableListOf<String>()

    @After fun stop() {
        site.stop()
        app.stop()
    }

    private fun show(): PilotSelectionViewModel {
        // loadClasses runs before setContent, so the screen's first composition already sees the
        // load under way.
        val viewModel = PilotSelectionViewModel(app.events, app.favorites, app.settings).apply { loadClasses("4711") }
        compose.setContent {
            PilotSelectionScreen(viewModel, onPilotSelected = { c, p -> picked += "${c.sectionId} ${c.name} ${p.name}" },
                onFollowOnly = { picked += "follow only" }, onBack = { picked += "back" })
        }
        return viewModel
    }

    @Test
    fun liveNowFollowAndPick() {
        show()
        // 4711 has a heat on track: its pilots come first, with a follow box each.
        compose.waitForText("5 pilotos", 20_000)
        // With the live heat listed first, the first toggleable node is the follow box of that
        // heat's first pilot.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        // Following a pilot while follow is off switches it to the chosen pilots.
        compose.waitFor { runBlocking { app.settings.settings.first() }.let { it.followedPilots.size == 1 && it.followMode == FollowMode.SELECTED } }
        // The follow-only button turns into the count of followed pilots.
        compose.waitFor { compose.onAllNodesWithText("1").fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText("Nina Brunner", substring = true).performClick()
        // "MODO LIVE" can lie below the visible part of the list, so the scrollable container is
        // scrolled to it before the click.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("MODO LIVE"))
        compose.onNodeWithText("MODO LIVE").performClick()
        assertEquals(2, picked.size)
        // Only the start and end are fixed: the recorded string must begin with a "live" section
        // id and end with the pilot's name, and it is passed as the failure message so a mismatch
        // prints what was recorded.
        assertTrue(picked[0], picked[0].startsWith("live ") && picked[0].endsWith(" Nina Brunner"))
        assertEquals("follow only", picked[1])
    }

    @Test
    fun browseClassesSearchPickAndBack() {
        show()
        compose.waitForText("5 pilotos", 20_000)
        // The link to all classes sits below the live pilots, so it is scrolled into view first.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("ver todas as categorias", substring = true))
        compose.onNodeWithText("ver todas as categorias", substring = true).performClick()
        compose.waitForText("1/10 Touring Stock")
        compose.onNodeWithText("Mini-Z AWD").performClick()
        compose.waitForText("Luca Meier")
        // The query is lower case while the name is capitalised, so the filter must match
        // regardless of case; the wait for Luca Meier to vanish confirms the filter ran.
        compose.onNodeWithText("Buscar por nº, código ou nome").performTextInput("brunner")
        compose.waitForNoText("Luca Meier")
        // After filtering, only Nina Brunner's row is left, so exactly one "Favorito" node
        // matches.
        compose.onNodeWithContentDescription("Favorito").performClick()
        compose.waitFor { app.favorites.favoritePilots.value.map { it.name } == listOf("Nina Brunner") }
        compose.onNodeWithText("Nina Brunner").performClick()
        // The class's section id is "47110", so the recorded pick reads "47110 Mini-Z AWD Nina
        // Brunner".
        assertEquals(listOf("47110 Mini-Z AWD Nina Brunner"), picked)
        // The first Back goes from the pilot list to the class list; only the second leaves the
        // screen and fires onBack.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("1/10 Touring Stock")
        compose.onNodeWithContentDescription("Back").performClick()
        assertEquals("back", picked.last())
    }
}
