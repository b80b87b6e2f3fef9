/*
 * Drives IntercomViewModel on two phones of one team. serveIntent plays the part of the foreground
 * service: it takes the next started service intent and connects or disconnects the engine to
 * match. The tests cover joining a picked session with a backend token, leaving, joining in
 * advanced mode with a typed URL, token and role, and team settings, config and mute requests sent
 * as data messages to a member. The view model works asynchronously, so each step waits for its
 * observable result rather than asserting at once.
 */
package com.elbevo.coach.intercom

import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.elbevo.coach.auth.offMain
import com.elbevo.coach.auth.waitFor
import com.elbevo.coach.domain.model.CoachAnalysis
import com.elbevo.coach.domain.model.LineState
import com.elbevo.coach.domain.model.Trend
import com.elbevo.coach.session.RaceSessionRole
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

/** The intercom screen's view model on two phones of one team: its service intents, the backend token and the team messages. */
@RunWith(RobolectricTestRunner::class)
class IntercomViewModelTest : TeamRoomTest() {
    @Test
    fun pickingTheTeamAndJoiningGetsABackendTokenStartsTheServiceAndShowsEveryoneWithTheirRole() {
        val team = team()
        // A second draft session gives the picker two sessions; joining has to start only the one
        // selected.
        val other = offMain { team.pilot.sessions.createDraft("502", "Mini", "Pilot", null).getOrThrow() }
        team.pilot.viewModel.enterIntercom()
        waitFor("both sessions") { team.pilot.viewModel.sessions.value.size == 2 }
        team.pilot.viewModel.setSelectedSession(team.race.id)
        // join only starts a service intent; serveIntent reads that intent and connects the
        // engine.
        team.pilot.viewModel.join()
        val join = team.pilot.serveIntent()
        // The URL and role in the intent come from the token the backend issued for the picked
        // session.
        assertEquals("ws://127.0.0.1:7880", join.getStringExtra("intercomUrl"))
        assertEquals("PILOT", join.getStringExtra("intercomRole"))
        waitFor("the pilot connected") { team.pilot.engine.state.value.connected }
        // Joining started the picked session, not the other one.
        assertTrue(offMain { team.pilot.sessions.fetch(team.race.id).getOrThrow() }.isActive)
        assertFalse(offMain { team.pilot.sessions.fetch(other.id).getOrThrow() }.isActive)

        team.mechanic.joinThroughTheScreen()
        // The mechanic's form role comes from its membership, MECHANIC, as Team added it.
        assertEquals(IntercomRole.MECHANIC, team.mechanic.viewModel.form.value.role)
        val everyone = setOf("pilot PILOT", "mechanic MECHANIC")
        waitFor("the roster on both phones") { team.pilot.roster() == everyone && team.mechanic.roster() == everyone }
    }

    @Test
    fun leavingStopsTheServiceSideAndTheOthersSeeItGo() {
        val team = team().bothJoined { joinThroughTheScreen() }
        team.mechanic.viewModel.leave()
        // leave sends INTERCOM_LEAVE, which serveIntent turns into a disconnect.
        assertEquals("com.elbevo.coach.action.INTERCOM_LEAVE", team.mechanic.serveIntent().action)
        waitFor("the mechanic out") { team.mechanic.engine.state.value.connection == IntercomConnection.DISCONNECTED }
        waitFor("the pilot alone") { team.pilot.roster() == setOf("pilot PILOT") }
    }

    @Test
    fun advancedModeJoinsWithTheTypedUrlTokenAndRole() {
        val team = team()
        team.pilot.joinThroughTheScreen()
        // A token for the SPOTTER role is fetched first. The URL is typed with spaces around it,
        // and the intent must carry it without them.
        val token = offMain { team.mechanic.sessions.liveKitToken(team.race.id, RaceSessionRole.SPOTTER).getOrThrow() }
        team.mechanic.viewModel.apply {
            setAdvancedMode(true)
            setUrl("  ${token.url} ")
            setToken(token.livekitToken)
            setRole(IntercomRole.SPOTTER)
            join()
        }
        val join = team.mechanic.serveIntent()
        assertEquals(token.url, join.getStringExtra("intercomUrl"))
        assertEquals("SPOTTER", join.getStringExtra("intercomRole"))
        // The pilot sees the mechanic as SPOTTER, the role typed in advanced mode, not the role
        // from its membership.
        waitFor("the spotter in the pilot's room") { team.pilot.roster() == setOf("pilot PILOT", "mechanic SPOTTER") }
    }

    @Test
    fun theOwnersTeamSettingsAndConfigReachTheMembers() {
        val team = team().bothJoined { joinThroughTheScreen() }
        // The owner's change is sent to the team and ends up in the mechanic's stored settings.
        team.pilot.viewModel.setAnnounceLapTime(false)
        waitFor("team_settings applied") { !runBlocking { team.mechanic.device.settings.currentSettings() }.announceLapTime }

        val config = buildJsonObject { put("announceBackCar", false); put("threatGapSec", 1.5) }
        // A team_config message built from JSON sets announceBackCar and threatGapSec on the
        // member's settings.
        team.pilot.engine.sendData(CoachRelay.teamConfigJson(config, equipaId = team.race.id))
        waitFor("team_config applied") {
            runBlocking { team.mechanic.device.settings.currentSettings() }.let { !it.announceBackCar && it.threatGapSec == 1.5 }
        }
    }

    @Test
    fun aMuteRequestForThisMemberOfThisTeamClosesItsMicAndNothingElseDoes() {
        val team = team().bothJoined { joinThroughTheScreen() }
        val pilot = team.pilot.engine
        // Three requests that each fail one condition: another team's id, another user, or mute
        // set to false. None of them closes the mic.
        pilot.sendData(CoachRelay.muteRequestJson(team.mechanic.userId, true, equipaId = "another-team"))
        pilot.sendData(CoachRelay.muteRequestJson("someone-else", true, equipaId = team.race.id))
        pilot.sendData(CoachRelay.muteRequestJson(team.mechanic.userId, false, equipaId = team.race.id))
        // There is no state change to wait for here, so a fixed pause gives these messages time to
        // arrive before the mic is checked.
        Thread.sleep(300)
        waitFor("the requests handled") { true }
        assertTrue(team.mechanic.engine.state.value.micEnabled)

        // A request with this user, this team and mute true closes the mic, and the pilot's roster
        // shows it as muted.
        pilot.sendData(CoachRelay.muteRequestJson(team.mechanic.userId, true, equipaId = team.race.id))
        waitFor("the mechanic's mic closed") { !team.mechanic.engine.state.value.micEnabled }
        waitFor("the pilot sees it") { "mechanic MECHANIC muted" in team.pilot.roster() }
    }
}
