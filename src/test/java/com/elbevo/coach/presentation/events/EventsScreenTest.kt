/*
 * Drives the events screen under Robolectric against a stubbed ElbeVo site and a Catalogo. Each
 * test builds a fresh EventsViewModel from the catalogue's events, favorites and settings plus a
 * new LiveTelemetryRepository, then mounts EventsScreen. It taps through the live, upcoming,
 * archive and favourites sections. It then checks the navigation callbacks it recorded, the view
 * model's state flows, or what reached the backend and the settings store. The stub site is
 * started and given pointApp when the test instance is built, before the catalogue on the next
 * field, and both are stopped after every test.
 */
package com.elbevo.coach.presentation.events

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.elbevo.coach.data.local.FavoriteEventEntity
import com.elbevo.coach.data.remote.EventCard
import com.elbevo.coach.data.repository.LiveTelemetryRepository
import com.elbevo.coach.presentation.Catalogo
import com.elbevo.coach.presentation.waitFor
import com.elbevo.coach.presentation.waitForNoText
import com.elbevo.coach.presentation.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.elbevo.ElbeVoServer

@RunWith(RobolectricTestRunner::class)
class EventsScreenTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Started and given pointApp during construction, so this happens before Catalogo is created
     * on the following line.
     */
    private val site = ElbeVoServer().start().also { it.pointApp() }
    private val app = Catalogo()

    /**
     * Stops the server and the catalogue after every test, so the next test starts with new ones.
     */
    @After fun stop() {
        site.stop()
        app.stop()
    }

    /**
     * Returns a new view model on every call; countryFilterIsSavedAndRestored calls it twice to
     * show that the second instance reads what the first one saved.
     */
    private fun viewModel() = EventsViewModel(app.events, app.favorites, app.settings, LiveTelemetryRepository())

    @Test
    fun sectionsLiveLineAndNavigation() {
        // Each callback adds a labelled string, so the final assertEquals checks both which
        // callbacks fired and the order they fired in.
        val opened = mutableListOf<String>()
        val viewModel = viewModel()
        compose.setContent {
            EventsScreen(viewModel, onEventSelected = { opened += "event ${it.eventId}" }, onGoLive = { opened += "live ${it.eventId}" },
                onChampionships = { opened += "championships" }, onOrganizers = { opened += "organizers" })
        }
        compose.onNodeWithText("AO VIVO").performClick()
        // The live section says what is on track now, from the event's live feed.
        compose.waitForText("A TRANSMITIR", 20_000)
        // Tapping the live card fires onGoLive, which records "live 4711".
        compose.onNodeWithText("Swiss Mini-Z Series Rd 2").performClick()
        compose.onNodeWithText("EM BREVE").performClick()
        compose.waitForText("Annecy Lake Trophy")
        // The upcoming card goes through onEventSelected and records "event 4720".
        compose.onNodeWithText("Annecy Lake Trophy").performClick()
        compose.onNodeWithContentDescription("Campeonatos").performClick()
        compose.onNodeWithContentDescription("Organizadores").performClick()
        // The whole list must match, so a missing callback, an extra one or one out of order fails
        // the test.
        assertEquals(listOf("live 4711", "event 4720", "championships", "organizers"), opened)
    }

    @Test
    fun archivePagesSortsAndSearchesWithTheShortenedQuery() {
        val viewModel = viewModel()
        compose.setContent { EventsScreen(viewModel, onEventSelected = {}) }
        compose.onNodeWithText("ARQUIVO").performClick()
        compose.waitForText("Swiss Mini-Z Series Rd 1")
        // The load-more button sits below the first page of cards, so the scrollable list is
        // scrolled until that node is composed.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("CARREGAR MAIS"))
        compose.onNodeWithText("CARREGAR MAIS").performClick()
        compose.waitForText("Annecy Winter Buggy")

        compose.onNodeWithContentDescription("Ordenar").performClick()
        compose.onNodeWithText("Nome A-Z").performClick()
        // Reads the sorted list straight from uiState; the cast throws if the state is not
        // Success.
        assertEquals(listOf("Annecy Winter Buggy", "Rheinau Season Opener", "Swiss Mini-Z Series Rd 1"),
            (viewModel.uiState.value as EventsUiState.Success).events.map(EventCard::name))

        // Nothing matches the whole term; two letters shorter it does, and the screen says so.
        compose.onNodeWithText("Pesquisar evento...").performTextInput("Rheinau Indoorxx")
        // The IME action submits the typed term, which is now the field's text.
        compose.onNodeWithText("Rheinau Indoorxx").performImeAction()
        compose.waitForText("Sem resultados exactos para «Rheinau Indoorxx»")
        compose.onNodeWithText("Rheinau Indoor Masters").assertExists()
        // Sync repeats the current search.
        compose.onNodeWithContentDescription("Actualizar").performClick()
        compose.waitForText("Rheinau Indoor Masters")
        // After the sync, searchFallbackFrom still holds the term as typed, not the shortened one
        // that matched.
        assertEquals("Rheinau Indoorxx", viewModel.searchFallbackFrom.value)
    }

    @Test
    fun aFavouriteEventIsKeptInRoomAndOnTheBackend() {
        // Signing in gives the favourite a backend user to sync to.
        app.device.signIn("ana@example.com")
        val viewModel = viewModel()
        compose.setContent { EventsScreen(viewModel, onEventSelected = {}) }
        compose.onNodeWithText("ARQUIVO").performClick()
        compose.waitForText("Swiss Mini-Z Series Rd 1")
        // The first Favorito icon belongs to the first archive card, event 4690, as the checks
        // below confirm.
        compose.onAllNodesWithContentDescription("Favorito").onFirst().performClick()
        // Polls until the backend user holds a favourite whose eventId is "4690"; the !! fails the
        // wait if the user is missing.
        compose.waitFor { app.backend.user("ana@example.com")!!.favoriteEvents.any { it["eventId"]?.jsonPrimitive?.content == "4690" } }
        compose.onNodeWithText("FAV").performClick()
        compose.waitForText("Swiss Mini-Z Series Rd 1")
        assertEquals(setOf("4690"), viewModel.favoriteEventIds.value)
    }

    @Test
    fun dateSortReadsEnglishAndPortugueseMonths() {
        // An ElbeVo card carries "Dec", an Everlaps card "Dez".
        runBlocking {
            // Seeded straight into Room before the view model exists, so the favourites load when
            // it starts and no screen needs to be composed.
            app.database.favoriteEventDao().addFavorite(FavoriteEventEntity("4712", "Rheinau Indoor Masters", dayFrom = "17", monthFrom = "Dec", yearFrom = "2026"))
            app.database.favoriteEventDao().addFavorite(FavoriteEventEntity("ev-9102", "Copa Ibérica", dayFrom = "29", monthFrom = "Dez", yearFrom = "2026"))
        }
        val viewModel = viewModel()
        val names = { (viewModel.uiState.value as? EventsUiState.Success)?.events?.map(EventCard::name) }
        // Waits for the first load, in the default order, before changing the sort.
        compose.waitFor { names() == listOf("Copa Ibérica", "Rheinau Indoor Masters") }
        viewModel.setSort(EventSort.DATE_ASC)
        // Read with no wait, so the re-sorted list must already be in uiState when setSort
        // returns; 17 Dec comes before 29 Dez only if both month spellings are read as December.
        assertEquals(listOf("Rheinau Indoor Masters", "Copa Ibérica"), names())
    }

    @Test
    fun countryFilterIsSavedAndRestored() {
        val viewModel = viewModel()
        compose.setContent { EventsScreen(viewModel, onEventSelected = {}) }
        compose.onNodeWithText("ARQUIVO").performClick()
        compose.waitForText("Swiss Mini-Z Series Rd 1")
        compose.onNodeWithText("País").performClick()
        compose.waitForText("Germany")
        compose.onNodeWithText("Germany").performClick()
        compose.waitForText("País (1)")
        compose.waitForNoText("Swiss Mini-Z Series Rd 1")
        compose.waitForText("Rheinau Season Opener")
        // Settings store the country id as the string "2", while the next view model exposes it as
        // the Int 2.
        compose.waitFor { runBlocking { app.settings.settings.first().lastSelectedCountryIds } == setOf("2") }
        // A new screen starts with the saved filter.
        val next = viewModel()
        compose.waitFor { next.selectedCountryIds.value == setOf(2) }
    }
}
