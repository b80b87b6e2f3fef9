/*
 * Turns each DataStore Preferences snapshot into one AppSettings and passes it straight to the
 * wrapped downstream collector, acting as the decoding step of the settings flow. Every field
 * reads its key and falls back to a fixed default when the key is absent. Stored enum names are
 * parsed inside runCatching, so an unknown name yields the default instead of an exception. Blank
 * rival and team identifiers become null.
 */
package com.elbevo.coach.data.local

import androidx.datastore.preferences.core.Preferences
import com.elbevo.coach.data.local.SettingsRepository.Keys
import com.elbevo.coach.engine.FollowMode
import com.elbevo.coach.engine.LiveAlertType
import com.elbevo.coach.engine.PilotNameStyle
import com.elbevo.coach.presentation.pitboard.PitBoardMode
import com.elbevo.coach.presentation.theme.ThemeMode
import kotlinx.coroutines.flow.FlowCollector

/** Decoder de [AppSettings] a partir dos [Preferences] do DataStore. */
class SettingsCollector(
    private val collector: FlowCollector<AppSettings>,
    private val repository: SettingsRepository
) : FlowCollector<Preferences> {
    /**
     * Called once per upstream snapshot; because the downstream emit at the end is awaited, the
     * next snapshot is decoded only after the previous AppSettings has been handled.
     */
    override suspend fun emit(value: Preferences) {
        val prefs = value
        // Decoded once because it feeds both followedPilots and followedKeys. When it is
        // empty, the keys fall back to the FOLLOWED_KEYS set.
        val followedPilots = decodeFollowedPilots(prefs[Keys.FOLLOWED_PILOTS])
        // Defaults apply only to absent keys: a stored empty LIVE_ALERTS set gives an empty set,
        // not DEFAULTS, and entries for which LiveAlertType.from returns null are dropped. A
        // missing THREAT_GAP becomes 0.6f widened to Double, about 0.6000000238. A stored PIT_MODE
        // that is not a PitBoardMode name makes valueOf throw, runCatching turns that into null,
        // and MEDIUM is used. A RIVAL holding only spaces becomes null. Followed pilots whose keys
        // are {a, b} and {b, c} give followedKeys {a, b, c}.
        val settings = AppSettings(
            themeMode = ThemeMode.fromString(prefs[Keys.THEME]),
            // Uma língua fixa, quando definida, sobrepõe-se à preferência guardada.
            language = AppLanguage.UNICA ?: AppLanguage.fromString(prefs[Keys.LANGUAGE]),
            ttsEnabled = prefs[Keys.TTS_ENABLED] ?: true,
            ttsRate = prefs[Keys.TTS_RATE] ?: 1.18f,
            announceLapTime = prefs[Keys.LAP_TIME] ?: true,
            announceFrontCar = prefs[Keys.FRONT_CAR] ?: true,
            announceBackCar = prefs[Keys.BACK_CAR] ?: true,
            announceOvertakes = prefs[Keys.OVERTAKES] ?: true,
            threatAlerts = prefs[Keys.THREATS] ?: true,
            threatGapSec = (prefs[Keys.THREAT_GAP] ?: 0.6f).toDouble(),
            targetGainAlerts = prefs[Keys.TARGET_GAIN] ?: true,
            stablePaceAlerts = prefs[Keys.STABLE_PACE] ?: true,
            announceCountdown = prefs[Keys.COUNTDOWN] ?: true,
            announcePosition = prefs[Keys.POSITION] ?: false,
            announceLeaderGap = prefs[Keys.LEADER_GAP] ?: false,
            announceRemainingTime = prefs[Keys.REMAINING] ?: false,
            announceLastLap = prefs[Keys.LAST_LAP] ?: true,
            announceSignalLoss = prefs[Keys.SIGNAL_LOSS] ?: true,
            announcePaceDrop = prefs[Keys.PACE_DROP] ?: true,
            announceBestLap = prefs[Keys.BEST_LAP] ?: true,
            sayPosition = prefs[Keys.SAY_POSITION] ?: true,
            sayCarNumber = prefs[Keys.SAY_CAR_NUMBER] ?: true,
            sayPilotName = prefs[Keys.SAY_PILOT_NAME] ?: true,
            sayLapTime = prefs[Keys.SAY_LAP_TIME] ?: true,
            sayRivalCarNumber = prefs[Keys.SAY_RIVAL_CAR_NUMBER] ?: true,
            sayRivalPilotName = prefs[Keys.SAY_RIVAL_PILOT_NAME] ?: true,
            sayRivalGap = prefs[Keys.SAY_RIVAL_GAP] ?: true,
            sayFrontGap = prefs[Keys.SAY_FRONT_GAP] ?: true,
            sayBackGap = prefs[Keys.SAY_BACK_GAP] ?: true,
            pilotNameStyle = prefs[Keys.PILOT_NAME_STYLE]
                ?.let { runCatching { PilotNameStyle.valueOf(it) }.getOrNull() }
                ?: PilotNameStyle.FULL,
            rivalPilotNameStyle = prefs[Keys.RIVAL_PILOT_NAME_STYLE]
                ?.let { runCatching { PilotNameStyle.valueOf(it) }.getOrNull() }
                ?: PilotNameStyle.FULL,
            pitBoardMode = prefs[Keys.PIT_MODE]
                ?.let { runCatching { PitBoardMode.valueOf(it) }.getOrNull() }
                ?: PitBoardMode.MEDIUM,
            rivalTransponder = prefs[Keys.RIVAL]?.takeIf { it.isNotBlank() },
            activeTeamSessionId = prefs[Keys.ACTIVE_TEAM]?.takeIf { it.isNotBlank() },
            lastSelectedCountryIds = prefs[Keys.COUNTRIES] ?: emptySet(),
            followMode = prefs[Keys.FOLLOW_MODE]
                ?.let { runCatching { FollowMode.valueOf(it) }.getOrNull() }
                ?: FollowMode.OFF,
            // Sem pilotos seguidos guardados, usam-se as chaves antigas.
            followedKeys = followedPilots
                .takeIf { it.isNotEmpty() }
                ?.flatMap { it.keys }
                ?.toSet()
                ?: (prefs[Keys.FOLLOWED_KEYS] ?: emptySet()),
            followedPilots = followedPilots,
            announceHeatEdges = prefs[Keys.HEAT_EDGES] ?: true,
            liveAlerts = prefs[Keys.LIVE_ALERTS]
                ?.mapNotNull { LiveAlertType.from(it) }
                ?.toSet()
                ?: LiveAlertType.DEFAULTS,
            ultimaMangaNome = prefs[Keys.ULTIMA_MANGA_NOME] ?: "",
            ultimaMangaPedidoPct = prefs[Keys.ULTIMA_MANGA_PEDIDO] ?: 0,
            ultimaMangaPorDizer = prefs[Keys.ULTIMA_MANGA_POR_DIZER] ?: 0,
            appValidUntil = prefs[Keys.VALID_UNTIL] ?: "",
            appExpiredMessage = prefs[Keys.EXPIRED_MSG] ?: ""
        )
        // One AppSettings goes out per Preferences snapshot with no equality check here, so an
        // unchanged result is still emitted again.
        collector.emit(settings)
    }
}
