/*
 * Runs two Phone instances of one team, each with its own account and IntercomEngine, against a
 * local backend and room server under Robolectric. It checks the intercom end to end: the roster
 * and the join announcement, mute state seen from the other phone, audio output routing, leaving,
 * and the pilot's phone relaying a coach analysis. Every test builds its phones through team().
 * bothJoined waits until each engine sees two participants before the test acts. Room events
 * arrive asynchronously, so results are polled with waitFor. TeamRoomTest disconnects the phones
 * and stops the backend after each test.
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

/** Two phones of one team in the same room of the LiveKit stand-in, with their tokens from the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class IntercomTest : TeamRoomTest() {
    @Test
    fun joiningTheTeamsRoomShowsEveryoneWithTheirRoleAndAnnouncesTheNewcomer() {
        // joinDirect fetches a LiveKit token from the backend and connects with the role the token
        // carries. Roster entries read "name role", with " muted" added when that participant's
        // mic is off.
        val team = team()
        team.pilot.joinDirect(team.race)
        team.mechanic.joinDirect(team.race)
        val everyone = setOf("pilot PILOT", "mechanic MECHANIC")
        waitFor("the roster on both phones") { team.pilot.roster() == everyone && team.mechanic.roster() == everyone }
        // The pilot's TextToSpeech shadow records the announcement that the mechanic joined.
        waitFor("the join announced") { team.pilot.tts.spokenTextList.contains("mechanic entrou no intercom") }
    }

    @Test
    fun muteAndUnmuteShowOnTheOtherPhone() {
        val team = team().bothJoined()
        team.mechanic.engine.setMicEnabled(false)
        // The mute reaches the pilot only through the room, so the test waits for it there, then
        // checks the mechanic's own state.
        waitFor("the mechanic muted") { "mechanic MECHANIC muted" in team.pilot.roster() }
        assertFalse(team.mechanic.engine.state.value.micEnabled)
        team.mechanic.engine.setMicEnabled(true)
        waitFor("the mechanic open") { "mechanic MECHANIC" in team.pilot.roster() }
    }

    @Test
    fun outputsAndTheSpeakerFollowTheUsersChoice() {
        val manager = context.getSystemService(AudioManager::class.java)!!
        // Replaces the output devices that the Robolectric AudioManager shadow reports, building
        // one device for each given type.
        fun devices(vararg types: Int) = shadowOf(manager).setOutputDevices(types.map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
        devices(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        val team = team().bothJoined()
        val phone = team.mechanic.engine
        // Without a headset the intercom plays on the speaker, never the earpiece.
        waitFor("the speaker") { phone.state.value.outputDevice == "Speakerphone" }
        // Routing to the speaker also switches on AudioManager's speakerphone flag.
        assertTrue(manager.isSpeakerphoneOn)

        // Headsets plugged in; turning the speaker off goes back to the preferred route, Bluetooth first.
        devices(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_WIRED_HEADSET)
        // With both Bluetooth and a wired headset present, turning the speaker off picks
        // Bluetooth.
        phone.setSpeakerphone(false)
        // A Bluetooth headset goes by its product name.
        val buds = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).first { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }.productName.toString()
        waitFor("the Bluetooth headset") { phone.state.value.outputDevice == buds }
        assertFalse(phone.state.value.speakerOn)
        // outputDevices lists all four outputs in this order, with the Bluetooth device under its
        // product name.
        assertEquals(listOf("Earpiece", "Speakerphone", buds, "Wired Headset"), phone.outputDevices.value)
        phone.selectOutput("Wired Headset")
        waitFor("the wired headset") { phone.state.value.outputDevice == "Wired Headset" }
        // After a manual pick of the wired headset, turning the speaker on still sets speakerOn.
        phone.setSpeakerphone(true)
        assertTrue(phone.state.value.speakerOn)
    }

    @Test
    fun leavingTakesThePhoneOutOfTheRoomForEveryone() {
        val team = team().bothJoined()
        // Disconnecting moves the local state to DISCONNECTED, and the pilot's roster then drops
        // the mechanic.
        team.mechanic.engine.disconnect()
        waitFor("the mechanic out") { team.mechanic.engine.state.value.connection == IntercomConnection.DISCONNECTED }
        waitFor("the pilot alone") { team.pilot.roster() == setOf("pilot PILOT") }
    }

    @Test
    fun thePilotsPhoneRelaysAnalysisAndPhrasesThatMembersApplyAndSpeak() {
        val team = team().bothJoined()
        // As host, the pilot's relay sends each coach analysis it is given to the room.
        team.pilot.relay.setHost(true)
        val analysis = CoachAnalysis(
            pilotName = "Pilot", position = 3, lapNumber = 7, lapTimeSec = 43.8, isPersonalBest = true, isSessionBest = false,
            frontPilotName = "Ana", frontGapSec = 0.4, frontTrend = Trend.NONE, backPilotName = null, backGapSec = null,
            backTrend = Trend.NONE, state = LineState.PASSED, audioPhrase = "Volta sete, quarenta e três e oito", remainingTime = "04:00",
        )
        team.pilot.relay.onCoachAnalysis(analysis)
        waitFor("the phrase spoken") { team.mechanic.tts.spokenTextList.contains("Volta sete, quarenta e três e oito") }
        val received = runBlocking { team.mechanic.telemetry.analysisFlow.first() }
        // The mechanic speaks the phrase, but the analysis stored in its telemetry arrives with
        // audioPhrase emptied. The remaining time comes through its own flow.
        assertEquals(analysis.copy(audioPhrase = ""), received)
        assertEquals("04:00", runBlocking { team.mechanic.telemetry.remainingTimeFlow.first() })
    }
}
