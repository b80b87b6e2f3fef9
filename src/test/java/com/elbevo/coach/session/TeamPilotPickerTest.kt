/*
 * Runs TeamPilotPickerScreen over an EventRepository while TimingSites is open, closing it in
 * tearDown, and walks a pick from race search to pilot. The test searches by name, opens race
 * 4720, filters its pilots by transponder and checks what onPilotPicked receives. It also checks
 * the picker's step and that the found race has a location and date to show.
 */
package com.elbevo.coach.session

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.elbevo.coach.data.remote.ElbeVoHttpApi
import com.elbevo.coach.data.remote.everlaps.EverlapsPortalApi
import com.elbevo.coach.data.repository.EventRepository
import com.elbevo.coach.presentation.waitForNoText
import com.elbevo.coach.presentation.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.timing.TimingSites

@RunWith(RobolectricTestRunner::class)
class TeamPilotPickerTest {
    @get:Rule val compose = createComposeRule()
    private val sites = TimingSites()

    @After
    fun tearDown() = sites.close()


    @Test
    fun theTeamsPilotIsPickedFromARaceOfTheCatalogue() {
        val picker = TeamPilotPickerViewModel(EventRepository(ElbeVoHttpApi(), EverlapsPortalApi(minIntervalMs = 0)))
        // Set by the callback to the chosen participant and the event id of its race.
        var picked: Pair<ClassParticipant, String>? = null
        compose.setContent {
            TeamPilotPickerScreen(picker, eventOnly = false, onEventPicked = {}, onPilotPicked = { p, e -> picked = p to e.eventId }, onBack = {})
        }
        // Two nodes carry this label: the one with a set-text action takes the query, the other is
        // clicked to search.
        compose.onNode(hasSetTextAction() and hasText("Procurar corrida")).performTextInput("Annecy Lake")
        compose.onNode(hasText("Procurar corrida") and !hasSetTextAction()).performClick()
        // The wait allows up to 20 seconds for the search results to be composed.
        compose.waitForText("Annecy Lake Trophy", 20_000)
        val race = picker.uiState.value.eventResults.first { it.eventId == "4720" }
        // eventLocationAndDate must produce non-blank text for this race.
        assertTrue(eventLocationAndDate(race).isNotBlank())

        compose.onNodeWithText("Annecy Lake Trophy").performClick()
        compose.waitForText("Chloé Bernard", 20_000)
        // Opening a race moves the picker to the PILOT step.
        assertEquals(TeamPilotPickerStep.PILOT, picker.uiState.value.step)
        // Typing the transponder filters the list until Hugo Martin is gone.
        compose.onNode(hasSetTextAction()).performTextInput("7723302")
        compose.waitForNoText("Hugo Martin")
        // substring because the row holds more than the name.
        compose.onNodeWithText("Chloé Bernard", substring = true).performClick()
        assertEquals(listOf("Chloé Bernard", "7723302", "4720"), picked!!.let { listOf(it.first.participant.name, it.first.participant.transponder, it.second) })
    }
}
