/*
 * Runs OrganizersScreen against the stubbed ElbeVo site, through an OrganizersViewModel over a
 * real EventRepository and ElbeVoHttpApi. It pages the list, sorts it by city and toggles a
 * country filter on and off. It then searches, opens one organizer's detail, and follows one of
 * that organizer's events, whose id reaches onOpenEvent.
 */
package com.elbevo.coach.presentation.organizers

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performImeAction
import com.elbevo.coach.data.remote.ElbeVoHttpApi
import com.elbevo.coach.data.repository.EventRepository
import com.elbevo.coach.presentation.waitForText
import com.elbevo.coach.presentation.waitForNoText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.elbevo.ElbeVoServer

@RunWith(RobolectricTestRunner::class)
class OrganizersScreenTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Started and given pointApp before the test body creates ElbeVoHttpApi.
     */
    private val site = ElbeVoServer().start().also { it.pointApp() }

    @After fun stop() = site.stop()


    @Test
    fun listPagesSearchesAndOpensAnOrganizersEvent() {
        val viewModel = OrganizersViewModel(EventRepository(ElbeVoHttpApi()))
        var opened: String? = null
        compose.setContent { OrganizersScreen(viewModel, onBack = {}, onOpenEvent = { opened = it }) }

        // Two organizers a page: the third comes with "load more".
        compose.waitForText("CARREGAR MAIS")
        compose.onNodeWithText("CARREGAR MAIS").performClick()
        compose.waitForText("Club RC Annecy")

        // Sort by city: Annecy, Rheinau, Wohlen.
        compose.onNodeWithContentDescription("Nome").performClick()
        compose.onNodeWithText("Cidade").performClick()
        assertEquals(listOf("Annecy", "Rheinau", "Wohlen"),
            (viewModel.uiState.value as OrganizersUiState.Success).organizers.map { it.city })

        // Country filter: Germany leaves Rheinau's club alone; a second tap lifts it.
        compose.onNodeWithText("Germany").performClick()
        compose.waitForNoText("RC Club Wohlen")
        compose.waitForText("MRC Rheinau")
        compose.onNodeWithText("Germany").performClick()
        compose.waitForText("RC Club Wohlen")

        compose.onNodeWithText("Pesquisar organizador...").performTextInput("rheinau")
        compose.onNodeWithText("rheinau").performImeAction()
        // Both conditions are polled together, because the list is replaced asynchronously and
        // checking only for MRC Rheinau could pass while RC Club Wohlen is still shown.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("RC Club Wohlen").fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodesWithText("MRC Rheinau").fetchSemanticsNodes().isNotEmpty()
        }

        compose.onNodeWithText("MRC Rheinau").performClick()
        // Opening the club shows its full name and contact address.
        compose.waitForText("Modell-Rennsport-Club Rheinau e.V.")
        compose.onNodeWithText("kontakt@mrc-rheinau.example").assertExists()
        // The organizer's events lie below the detail, so the list is scrolled to the event first.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Rheinau Indoor Masters"))
        compose.onNodeWithText("Rheinau Indoor Masters").performClick()
        // The event id arrives as the string "4712".
        assertEquals("4712", opened)
    }
}
