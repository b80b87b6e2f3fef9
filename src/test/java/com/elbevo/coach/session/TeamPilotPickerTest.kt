package com.elbevo.coach.session

import com.elbevo.coach.auth.waitFor
import com.elbevo.coach.data.remote.ElbeVoHttpApi
import com.elbevo.coach.data.remote.everlaps.EverlapsPortalApi
import com.elbevo.coach.data.repository.EventRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.timing.TimingSites

@RunWith(RobolectricTestRunner::class)
class TeamPilotPickerTest {
    private val sites = TimingSites()

    @After
    fun tearDown() = sites.close()

    @Test
    fun theTeamsPilotIsPickedFromARaceOfTheCatalogue() {
        val picker = TeamPilotPickerViewModel(EventRepository(ElbeVoHttpApi(), EverlapsPortalApi(minIntervalMs = 0)))
        picker.setEventQuery("Annecy Lake")
        picker.searchEvents()
        waitFor("the races") { picker.uiState.value.eventResults.isNotEmpty() }
        val race = picker.uiState.value.eventResults.first { it.eventId == "4720" }
        assertEquals("Annecy Lake Trophy", race.name)
        assertTrue(eventLocationAndDate(race).isNotBlank())

        picker.selectEvent(race)
        waitFor("the pilots") { picker.uiState.value.participants.isNotEmpty() }
        assertEquals(TeamPilotPickerStep.PILOT, picker.uiState.value.step)
        picker.setPilotQuery("7723302")
        val chloe = picker.uiState.value.participants.map { it.participant }.distinctBy { it.name }.single()
        assertEquals(listOf("Chloé Bernard", "7723302"), listOf(chloe.name, chloe.transponder))
    }
}
