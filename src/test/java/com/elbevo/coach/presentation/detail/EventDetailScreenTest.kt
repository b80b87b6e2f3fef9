/*
 * Renders EventDetailScreen for event 4690 against a local ElbeVoServer, using the repositories
 * from Catalogo. It walks the tabs of a finished event, reloads a tab that failed after a retry,
 * and checks the finals prediction in the ranking tab. The screen's callbacks are recorded in one
 * list, so the order of the report, favourite, live and back calls can be checked at the end. Each
 * tab is scrolled into view before it is clicked.
 */
package com.elbevo.coach.presentation.detail

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.elbevo.coach.data.remote.EventCard
import com.elbevo.coach.data.remote.OutsideHosts
import com.elbevo.coach.data.remote.RankingHeat
import com.elbevo.coach.data.remote.RankingPhase
import com.elbevo.coach.data.remote.RankingRow
import com.elbevo.coach.presentation.Catalogo
import com.elbevo.coach.presentation.waitFor
import com.elbevo.coach.presentation.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.elbevo.ElbeVoServer

@RunWith(RobolectricTestRunner::class)
class EventDetailScreenTest {
    @get:Rule val compose = createComposeRule()
    private val site = ElbeVoServer().start().also { it.pointApp() }
    private val app = Catalogo()
    private val card = EventCard("4690", "Swiss Mini-Z Series Rd 1", "RC Club Wohlen", "11", "Wohlen", "Switzerland", "1", "Jan", "2025")

    @After fun stop() {
        site.stop()
        app.stop()
    }

    private fun tab(title: String) = compose.onNodeWithText(title).performScrollTo().performClick()

    @Test
    fun tabsOfAFinishedEvent() {
        val viewModel = EventDetailViewModel(app.events, app.favorites).apply { loadEvent("4690") }
        val calls = mutableListOf<String>()
        compose.setContent {
            EventDetailScreen(card, viewModel, false, onFavToggle = { calls += "fav" },
                onReportSelected = { e, s, k, t, label -> calls += "$e/$s/$k/$t/$label" }, onGoLive = { calls += "live" }, onBack = { calls += "back" })
        }
        compose.waitForText("QUALIFICAÇÃO")
        compose.onNodeWithText("Mini-Z AWD").assertExists()
        // Picking the heat calls onReportSelected, recorded as "4690/46900/1/run/Heat 1", which
        // the last assertion expects first.
        compose.onNodeWithText("Heat 1").performClick()

        tab("GRELHAS")
        compose.waitForText("Luca Meier")
        tab("CLASSIFICAÇÃO")
        compose.waitForText("Manga 1")
        compose.onNodeWithText("Manga 1").performClick()
        compose.waitForText("melhor volta")
        tab("HORÁRIOS")
        compose.waitForText("09:00")
        tab("INSCRITOS")
        compose.waitForText("5 pilotos")
        // A star keeps the pilot as a favourite and follows it in the voice.
        compose.onAllNodesWithContentDescription("Seguir este piloto").onFirst().performClick()
        // A star updates two things: the favourites store and followedPilots in settings. waitFor
        // idles the main looper so that this work can finish.
        compose.waitFor { app.favorites.favoritePilots.value.size == 1 && runBlocking { app.settings.settings.first() }.followedPilots.size == 1 }
        tab("INFO")
        compose.waitForText("Datas")
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Classes · 1"))
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Abrir link"))
        compose.onNodeWithText("Abrir link").performClick()
        val browser = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        // The link opens a browser through ACTION_VIEW, with the event's report URL on the
        // server's base URL.
        assertEquals(Intent.ACTION_VIEW to "${site.baseUrl}/en/report/4690", browser.action to browser.dataString)

        compose.onNodeWithContentDescription("Favorito").performClick()
        compose.onAllNodesWithText("AO VIVO").onFirst().performClick()
        compose.onNodeWithContentDescription("Voltar").performClick()
        assertEquals(listOf("4690/46900/1/run/Heat 1", "fav", "live", "back"), calls)
    }

    @Test
    fun aTabThatFailedLoadsAgainOnRetry() {
        val viewModel = EventDetailViewModel(app.events, app.favorites).apply { loadEvent("4690") }
        compose.setContent { EventDetailScreen(card, viewModel, onReportSelected = { _, _, _, _, _ -> }, onGoLive = {}, onBack = {}) }
        compose.waitForText("QUALIFICAÇÃO")
        // Pointing the host at port 1 makes the next tab load fail. pointApp restores the address,
        // so the retry succeeds.
        OutsideHosts.elbevo = "http://127.0.0.1:1"
        tab("GRELHAS")
        compose.waitForText("Tentar de novo")
        site.pointApp()
        compose.onNodeWithText("Tentar de novo").performClick()
        compose.waitForText("Luca Meier")
    }

    /**
     * Builds a finished heat for a final and a place, with the place number going into the time,
     * the lap and the position fields.
     */
    private fun heat(final: Int, place: Int) = RankingHeat("$final", true, "20", "2:0$place.000", "5.5$place", "5.6", "$place")

    @Test
    fun finalsPredictionFollowsItsRulePickers() {
        // Two of three finals run: Ana won both, so with one to go she can't be caught.
        val places = mapOf("Ana" to listOf(1, 1), "Bea" to listOf(2, 3), "Cris" to listOf(3, 2))
        // Builds one ranking row for each driver, with one heat per final they ran and their place
        // in it.
        val finals = RankingPhase("Finals", "A-Final", emptyList(), places.entries.mapIndexed { i, (name, p) ->
            RankingRow("${i + 1}", "$i", name, "", "", "", "", emptyList(), heatDetails = p.mapIndexed { f, place -> heat(f + 1, place) })
        })
        // The ranking tab is rendered directly from a Success state holding only the finals phase.
        compose.setContent { SeparadorClassificacao(RankingState.Success(listOf(finals)), {}, { false }, {}) }
        compose.onNodeWithText("Previsões").performClick()
        compose.waitForText("falta 1 final")
        compose.onNodeWithText("garantido").assertExists()
        // Two finals in all: nothing is left to run.
        compose.onAllNodesWithText("2").onFirst().performClick()
        compose.waitForText("resultado final")
    }
}
