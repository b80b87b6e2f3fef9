/*
 * Renders ChampionshipScreen against a local ElbeVoServer whose clock is fixed, then walks through
 * the season picker, the search, the ranking view and back navigation. The view model loads
 * through EventRepository over HTTP, so each step waits for text to appear rather than asserting
 * at once. The first back press closes the ranking and returns rankingState to Idle; only the
 * second one calls the leave callback.
 */
package com.elbevo.coach.presentation.championship

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.elbevo.coach.data.remote.ElbeVoHttpApi
import com.elbevo.coach.data.repository.EventRepository
import java.time.LocalDate
import java.time.Year
import java.time.ZoneId
import com.elbevo.coach.presentation.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.elbevo.ElbeVoServer

@RunWith(RobolectricTestRunner::class)
class ChampionshipScreenTest {
    @get:Rule val compose = createComposeRule()

    // The stand-in's clock sits on 1 July of this year, so both championships belong to this season.
    private val site = ElbeVoServer {
        // Noon on 1 July of the current year in the local zone, in epoch milliseconds: the start
        // of that day plus 12 × 3 600 000.
        LocalDate.of(Year.now().value, 7, 1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + 12 * 3_600_000
    }.start().also { it.pointApp() }

    @After fun stop() = site.stop()


    @Test
    fun seasonSearchRankingAndBack() {
        val viewModel = ChampionshipViewModel(EventRepository(ElbeVoHttpApi()))
        var left = false
        compose.setContent { ChampionshipScreen(viewModel) { left = true } }
        compose.waitForText("Swiss Mini-Z Series")
        compose.onNodeWithText("Rheinau Touring Cup").assertExists()

        // Last season holds none of them.
        val thisYear = Year.now().value
        // Clicking the year opens the picker, and picking the previous year leaves the list empty.
        // When switching back, onFirst is used because the current year can show in more than one
        // node.
        compose.onNodeWithText("$thisYear").performClick()
        compose.onNodeWithText("${thisYear - 1}").performClick()
        compose.waitForText("Nenhum campeonato encontrado")
        compose.onNodeWithText("${thisYear - 1}").performClick()
        compose.onAllNodesWithText("$thisYear").onFirst().performClick()
        compose.waitForText("Swiss Mini-Z Series")

        compose.onNodeWithText("Pesquisar campeonato...").performTextInput("rheinau")
        // The search runs on the IME action. Waiting for the other championship to disappear
        // confirms that the list was filtered, not just that the match is present.
        compose.onNodeWithText("rheinau").performImeAction()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Swiss Mini-Z Series").fetchSemanticsNodes().isEmpty() }
        compose.waitForText("Rheinau Touring Cup")

        // The ranking takes over the screen; back closes it first, then leaves.
        compose.onAllNodesWithText("RANKING").onFirst().performClick()
        compose.waitForText("CLASSIFICAÇÃO")
        // The ranking's title is the championship name followed by the season year.
        assertEquals("Rheinau Touring Cup $thisYear", (viewModel.rankingState.value as RankingUiState.Success).ranking.title)
        compose.onNodeWithContentDescription("Voltar").performClick()
        compose.waitForText("Rheinau Touring Cup")
        assertEquals(RankingUiState.Idle, viewModel.rankingState.value)
        compose.onNodeWithContentDescription("Voltar").performClick()
        assertEquals(true, left)
    }
}
