/*
 * Checks SettingsRepository against a DataStore in a fresh temporary file; JUnit builds a new
 * instance per test, so no values carry over. One test writes every field and reads it back
 * through both settings and MappedSettingsFlow. The other checks the clamping and clean-up done by
 * the setters.
 */
package com.elbevo.coach.data.local

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.elbevo.coach.engine.FollowMode
import com.elbevo.coach.engine.LiveAlertType
import com.elbevo.coach.engine.PilotNameStyle
import com.elbevo.coach.presentation.pitboard.PitBoardMode
import com.elbevo.coach.presentation.theme.ThemeMode
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryTest {
    private val store = PreferenceDataStoreFactory.create {
        File(createTempDirectory().toFile(), "pitwall_settings.preferences_pb")
    }
    private val repository = SettingsRepository(store)

    @Test
    fun everyKeyReadsBackThroughBothReaders() = runBlocking {
        val remote = AppSettings(
            themeMode = ThemeMode.DARK_CYAN, ttsEnabled = false, ttsRate = 1.4f, announceOvertakes = false, threatGapSec = 1.5,
            announcePosition = true, announceBestLap = false, sayBackGap = false, rivalPilotNameStyle = PilotNameStyle.entries.last(),
            pitBoardMode = PitBoardMode.LIST, rivalTransponder = "777", activeTeamSessionId = "s1", followMode = FollowMode.SELECTED,
            followedKeys = setOf("1234"), followedPilots = setOf(FollowedPilot("Ana", 7, setOf("1234"))), announceHeatEdges = false,
            liveAlerts = setOf(LiveAlertType.PIT_STOP),
        )
        // Remote settings replace the stored ones, and the second argument becomes
        // lastSelectedCountryIds.
        repository.applyRemoteSettings(remote, setOf("3", "7"))
        repository.setUltimaManga("Final A", 40, 2)
        // Calling twice with the same date shows that the later message replaces the earlier empty
        // one.
        repository.setAppValidity("2027-01-01", "")
        repository.setAppValidity("2027-01-01", "expired")
        val expected = remote.copy(lastSelectedCountryIds = setOf("3", "7"), ultimaMangaNome = "Final A", ultimaMangaPedidoPct = 40,
            ultimaMangaPorDizer = 2, appValidUntil = "2027-01-01", appExpiredMessage = "expired")

        assertEquals(expected, repository.settings.first())
        // MappedSettingsFlow built over the raw store data must give exactly what the repository's
        // own flow gives.
        assertEquals(expected, MappedSettingsFlow(store.data, repository).first())
    }

    @Test
    fun settersKeepTheirRules() = runBlocking {
        // 2.0 is above the limit and reads back clamped to 1.6.
        repository.setTtsRate(2.0f)
        // A blank rival is stored as no rival, read back as null.
        repository.setRival("  ")
        // An empty alert set stays empty rather than falling back to LiveAlertType.DEFAULTS, which
        // only a fresh store reports.
        repository.setLiveAlerts(emptySet())
        // Blank keys are dropped, and a pilot left with no keys is dropped entirely; followedKeys
        // is the union of the remaining keys, here just "9".
        repository.setFollowedPilots(setOf(FollowedPilot("Rui", 9, setOf(" ", "9")), FollowedPilot("Zé", 0, setOf(""))))
        val settings = repository.settings.first()
        assertEquals(1.6f, settings.ttsRate)
        assertNull(settings.rivalTransponder)
        assertTrue(settings.liveAlerts.isEmpty())
        assertEquals(setOf(FollowedPilot("Rui", 9, setOf("9"))) to setOf("9"), settings.followedPilots to settings.followedKeys)
        assertEquals(LiveAlertType.DEFAULTS, SettingsRepository().settings.first().liveAlerts)
    }
}
