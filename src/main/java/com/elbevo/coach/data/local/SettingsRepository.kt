/*
 * Persists the app's preferences in a Preferences DataStore and exposes them as a Flow of
 * AppSettings. Reads go through the settings flow, which rebuilds a whole AppSettings from every
 * stored snapshot and uses defaults for missing or unparseable values. Writers are suspend
 * functions, each running one edit transaction on the same store, so a change reaches settings
 * collectors as a new emission. Enums are stored by name, live alerts by id, and followed pilots
 * as a JSON string next to a flat set of their keys. When built without a store, reads yield a
 * default AppSettings and writes do nothing.
 */
package com.elbevo.coach.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.elbevo.coach.engine.FollowMode
import com.elbevo.coach.engine.LiveAlertType
import com.elbevo.coach.engine.PilotNameStyle
import com.elbevo.coach.presentation.pitboard.PitBoardMode
import com.elbevo.coach.presentation.settings.LinhaDaVoz
import com.elbevo.coach.presentation.theme.ThemeMode
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.json.Json

/**
 * DataStore-backed persistence for user preferences.
 */
internal val Context.settingsStore: DataStore<Preferences> by preferencesDataStore(name = "pitwall_settings")

/**
 * ignoreUnknownKeys lets stored objects that carry fields FollowedPilot lacks still decode instead
 * of failing. encodeDefaults writes every property, even those equal to their defaults.
 */
private val followedPilotsJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }
/**
 * Encodes the set as a JSON array of FollowedPilot objects; on decode, duplicate entries collapse
 * into one set element.
 */
private val followedPilotsSerializer: KSerializer<Set<FollowedPilot>> = SetSerializer(FollowedPilot.serializer())

/** JSON-encode a set of followed pilots for storage. */
internal fun encodeFollowedPilots(pilots: Set<FollowedPilot>): String =
    followedPilotsJson.encodeToString(followedPilotsSerializer, pilots)

/** Decode a stored followed-pilots string back into a set; blank or unreadable input yields an empty set. */
internal fun decodeFollowedPilots(raw: String?): Set<FollowedPilot> {
    // Both a missing key (null) and a blank string mean "no grouped pilots", so the decoder is
    // never handed an empty string.
    if (raw.isNullOrBlank()) return emptySet()
    // Malformed or mismatched JSON makes decodeFromString throw; runCatching turns that into an
    // empty set, so a corrupt value reads back silently as no followed pilots.
    return runCatching { followedPilotsJson.decodeFromString(followedPilotsSerializer, raw) }
        .getOrDefault(emptySet())
}

/**
 * One instance per Hilt singleton component; every reader and writer shares the same DataStore,
 * which serialises the edits.
 */
@Singleton
class SettingsRepository(private val store: DataStore<Preferences>? = null) {

    /**
     * Hilt uses this constructor, passing the DataStore from the top-level settingsStore delegate
     * for the application context. The primary constructor's null store leaves the repository
     * inert.
     */
    @Inject constructor(@ApplicationContext context: Context) : this(context.settingsStore)

    /**
     * Runs for every DataStore emission and rebuilds the whole AppSettings. Each absent key falls
     * back to the literal default written here. An enum name that no longer parses, e.g. "FOO" for
     * ThemeMode, makes valueOf throw, and runCatching returns SYSTEM. These defaults are separate
     * from the AppSettings constructor defaults that the null-store branch emits.
     */
    val settings: Flow<AppSettings> = store?.data?.map { prefs ->
        AppSettings(
            themeMode = prefs[Keys.THEME]?.let { runCatching { ThemeMode.valueOf(it) }.getOrDefault(ThemeMode.SYSTEM) }
                ?: ThemeMode.SYSTEM,
            language = prefs[Keys.LANGUAGE]?.let { runCatching { AppLanguage.valueOf(it) }.getOrDefault(AppLanguage.PT) }
                ?: AppLanguage.PT,
            ttsEnabled = prefs[Keys.TTS_ENABLED] ?: true,
            ttsRate = prefs[Keys.TTS_RATE] ?: 1.15f,
            announceLapTime = prefs[Keys.LAP_TIME] ?: true,
            announceFrontCar = prefs[Keys.FRONT_CAR] ?: true,
            announceBackCar = prefs[Keys.BACK_CAR] ?: true,
            announceOvertakes = prefs[Keys.OVERTAKES] ?: true,
            threatAlerts = prefs[Keys.THREATS] ?: true,
            threatGapSec = (prefs[Keys.THREAT_GAP] ?: 2.5f).toDouble(),
            targetGainAlerts = prefs[Keys.TARGET_GAIN] ?: true,
            stablePaceAlerts = prefs[Keys.STABLE_PACE] ?: true,
            announceCountdown = prefs[Keys.COUNTDOWN] ?: true,
            announcePosition = prefs[Keys.POSITION] ?: true,
            announceLeaderGap = prefs[Keys.LEADER_GAP] ?: true,
            announceRemainingTime = prefs[Keys.REMAINING] ?: true,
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
            pilotNameStyle = prefs[Keys.PILOT_NAME_STYLE]?.let { runCatching { PilotNameStyle.valueOf(it) }.getOrDefault(PilotNameStyle.FULL) } ?: PilotNameStyle.FULL,
            rivalPilotNameStyle = prefs[Keys.RIVAL_PILOT_NAME_STYLE]?.let { runCatching { PilotNameStyle.valueOf(it) }.getOrDefault(PilotNameStyle.FULL) } ?: PilotNameStyle.FULL,
            pitBoardMode = prefs[Keys.PIT_MODE]?.let { runCatching { PitBoardMode.valueOf(it) }.getOrDefault(PitBoardMode.MEDIUM) }
                ?: PitBoardMode.MEDIUM,
            rivalTransponder = prefs[Keys.RIVAL],
            activeTeamSessionId = prefs[Keys.ACTIVE_TEAM],
            lastSelectedCountryIds = prefs[Keys.COUNTRIES] ?: emptySet(),
            followMode = prefs[Keys.FOLLOW_MODE]?.let { runCatching { FollowMode.valueOf(it) }.getOrDefault(FollowMode.OFF) } ?: FollowMode.OFF,
            followedKeys = prefs[Keys.FOLLOWED_KEYS] ?: emptySet(),
            followedPilots = decodeFollowedPilots(prefs[Keys.FOLLOWED_PILOTS]),
            announceHeatEdges = prefs[Keys.HEAT_EDGES] ?: true,
            liveAlerts = prefs[Keys.LIVE_ALERTS]
                ?.mapNotNull { id -> LiveAlertType.entries.firstOrNull { it.id == id } }
                ?.toSet() ?: LiveAlertType.DEFAULTS,
            ultimaMangaNome = prefs[Keys.ULTIMA_MANGA_NOME] ?: "",
            ultimaMangaPedidoPct = prefs[Keys.ULTIMA_MANGA_PEDIDO] ?: 0,
            ultimaMangaPorDizer = prefs[Keys.ULTIMA_MANGA_POR_DIZER] ?: 0,
            appValidUntil = prefs[Keys.VALID_UNTIL] ?: "",
            appExpiredMessage = prefs[Keys.EXPIRED_MSG] ?: "",
        )
    } ?: flowOf(AppSettings())

    /**
     * Takes a single snapshot of the flow and stops collecting; with a null store this is
     * AppSettings().
     */
    suspend fun currentSettings(): AppSettings = settings.first()

    suspend fun setThemeMode(mode: ThemeMode) {
        store?.edit { it[Keys.THEME] = mode.name }
    }

    suspend fun setLanguage(language: AppLanguage) {
        store?.edit { it[Keys.LANGUAGE] = language.name }
    }

    suspend fun setTtsEnabled(enabled: Boolean) {
        store?.edit { it[Keys.TTS_ENABLED] = enabled }
    }

    suspend fun setTtsRate(rate: Float) {
        // Clamps before storing, e.g. 2.0 is saved as 1.6 and 0.5 as 0.8. The read default of 1.15
        // lies inside this range.
        store?.edit { it[Keys.TTS_RATE] = rate.coerceIn(0.8f, 1.6f) }
    }

    suspend fun setAnnounceLapTime(on: Boolean) {
        store?.edit { it[Keys.LAP_TIME] = on }
    }

    suspend fun setAnnounceFrontCar(on: Boolean) {
        store?.edit { it[Keys.FRONT_CAR] = on }
    }

    suspend fun setAnnounceBackCar(on: Boolean) {
        store?.edit { it[Keys.BACK_CAR] = on }
    }

    suspend fun setAnnounceOvertakes(on: Boolean) {
        store?.edit { it[Keys.OVERTAKES] = on }
    }

    suspend fun setThreatAlerts(on: Boolean) {
        store?.edit { it[Keys.THREATS] = on }
    }

    suspend fun setThreatGapSec(sec: Double) {
        // Stored as a Float, so precision is lost on the round trip: 2.5 comes back exactly, but
        // 0.1 comes back as about 0.10000000149.
        store?.edit { it[Keys.THREAT_GAP] = sec.toFloat() }
    }

    suspend fun setTargetGainAlerts(on: Boolean) {
        store?.edit { it[Keys.TARGET_GAIN] = on }
    }

    suspend fun setStablePaceAlerts(on: Boolean) {
        store?.edit { it[Keys.STABLE_PACE] = on }
    }

    suspend fun setAnnounceCountdown(on: Boolean) {
        store?.edit { it[Keys.COUNTDOWN] = on }
    }

    suspend fun setAnnouncePosition(on: Boolean) {
        store?.edit { it[Keys.POSITION] = on }
    }

    suspend fun setAnnounceLeaderGap(on: Boolean) {
        store?.edit { it[Keys.LEADER_GAP] = on }
    }

    suspend fun setAnnounceRemainingTime(on: Boolean) {
        store?.edit { it[Keys.REMAINING] = on }
    }

    suspend fun setAnnounceLastLap(on: Boolean) {
        store?.edit { it[Keys.LAST_LAP] = on }
    }

    suspend fun setAnnounceSignalLoss(on: Boolean) {
        store?.edit { it[Keys.SIGNAL_LOSS] = on }
    }

    suspend fun setAnnouncePaceDrop(on: Boolean) {
        store?.edit { it[Keys.PACE_DROP] = on }
    }

    suspend fun setAnnounceBestLap(on: Boolean) {
        store?.edit { it[Keys.BEST_LAP] = on }
    }

    /**
     * Same pattern as the setters above: one boolean key per edit, no-op without a store.
     */
    suspend fun setSayPosition(on: Boolean) { store?.edit { it[Keys.SAY_POSITION] = on } }
    suspend fun setSayCarNumber(on: Boolean) { store?.edit { it[Keys.SAY_CAR_NUMBER] = on } }
    suspend fun setSayPilotName(on: Boolean) { store?.edit { it[Keys.SAY_PILOT_NAME] = on } }
    suspend fun setSayLapTime(on: Boolean) { store?.edit { it[Keys.SAY_LAP_TIME] = on } }
    suspend fun setSayRivalCarNumber(on: Boolean) { store?.edit { it[Keys.SAY_RIVAL_CAR_NUMBER] = on } }
    suspend fun setSayRivalPilotName(on: Boolean) { store?.edit { it[Keys.SAY_RIVAL_PILOT_NAME] = on } }
    suspend fun setSayRivalGap(on: Boolean) { store?.edit { it[Keys.SAY_RIVAL_GAP] = on } }
    suspend fun setSayFrontGap(on: Boolean) { store?.edit { it[Keys.SAY_FRONT_GAP] = on } }
    suspend fun setSayBackGap(on: Boolean) { store?.edit { it[Keys.SAY_BACK_GAP] = on } }

    suspend fun setPilotNameStyle(style: PilotNameStyle) {
        store?.edit { it[Keys.PILOT_NAME_STYLE] = style.name }
    }

    suspend fun setRivalPilotNameStyle(style: PilotNameStyle) {
        store?.edit { it[Keys.RIVAL_PILOT_NAME_STYLE] = style.name }
    }

    suspend fun setPitBoardMode(mode: PitBoardMode) {
        store?.edit { it[Keys.PIT_MODE] = mode.name }
    }

    suspend fun setLastSelectedCountryIds(countryIds: Set<String>) {
        store?.edit { it[Keys.COUNTRIES] = countryIds }
    }

    suspend fun setActiveTeamSessionId(sessionId: String?) {
        store?.edit { prefs ->
            val id = sessionId?.trim().orEmpty()
            // Trimming happens before the blank check, so "  " removes the key (read back as null)
            // and " abc " is stored as "abc".
            if (id.isBlank()) prefs.remove(Keys.ACTIVE_TEAM) else prefs[Keys.ACTIVE_TEAM] = id
        }
    }

    suspend fun setFollowMode(mode: FollowMode) {
        store?.edit { it[Keys.FOLLOW_MODE] = mode.name }
    }

    /** Liga ou desliga uma linha da voz, sobre as definições deste momento. */
    suspend fun setLinhaDaVozLigada(linha: LinhaDaVoz, ligada: Boolean) {
        // Hands this repository and a fresh snapshot from currentSettings to linha.aplicar; which
        // keys change is decided there.
        linha.aplicar(this, ligada, currentSettings())
    }

    /** Validade da app + mensagem de expiração (só gravada se não vazia). */
    suspend fun setAppValidity(validUntil: String, message: String) {
        store?.edit { prefs ->
            prefs[Keys.VALID_UNTIL] = validUntil
            // validUntil is always written, even when empty, while a blank message leaves any
            // previously stored expiry message in place.
            if (message.isNotBlank()) prefs[Keys.EXPIRED_MSG] = message
        }
    }

    /**
     * All three values are written in one transaction, so readers never see a name paired with the
     * counts of another entry; when unset, each reads back as "" or 0.
     */
    suspend fun setUltimaManga(nome: String, pedidoPct: Int, porDizer: Int) {
        store?.edit { prefs ->
            prefs[Keys.ULTIMA_MANGA_NOME] = nome
            prefs[Keys.ULTIMA_MANGA_PEDIDO] = pedidoPct
            prefs[Keys.ULTIMA_MANGA_POR_DIZER] = porDizer
        }
    }

    suspend fun setAnnounceHeatEdges(on: Boolean) {
        store?.edit { it[Keys.HEAT_EDGES] = on }
    }

    /**
     * On read, ids that match no LiveAlertType.id are dropped by mapNotNull, so a stored set made
     * only of unknown ids comes back empty rather than DEFAULTS.
     */
    suspend fun setLiveAlerts(alerts: Set<LiveAlertType>) {
        // Alerts are saved by their id, not by enum name. An empty set is stored as empty and does
        // not fall back to DEFAULTS on read.
        store?.edit { it[Keys.LIVE_ALERTS] = alerts.map { a -> a.id }.toSet() }
    }

    /** Chaves a acompanhar (sem as vazias). */
    suspend fun setFollowedKeys(keys: Set<String>) {
        store?.edit {
            // Blank entries are removed, e.g. {"7", "", " "} is stored as {"7"}.
            it[Keys.FOLLOWED_KEYS] = keys.filter(String::isNotBlank).toSet()
            // Guardar solta substitui agrupamentos antigos.
            it.remove(Keys.FOLLOWED_PILOTS)
        }
    }

    /** Pilotos a acompanhar, com carros agrupados; pilotos sem chaves são descartados. */
    suspend fun setFollowedPilots(pilots: Set<FollowedPilot>) {
        // Blank keys are stripped from each pilot, and any pilot left without keys is dropped. For
        // example, A with {"12", " "} becomes A with {"12"}, and B with {""} disappears.
        val limpos = pilots
            .map { it.copy(keys = it.keys.filter(String::isNotBlank).toSet()) }
            .filter { it.keys.isNotEmpty() }
        // Both keys are written in one edit, so after this call FOLLOWED_KEYS is exactly the union
        // of the grouped pilots' keys. For example, A{"12"} and C{"3","4"} give {"12","3","4"}.
        store?.edit {
            it[Keys.FOLLOWED_PILOTS] = encodeFollowedPilots(limpos.toSet())
            it[Keys.FOLLOWED_KEYS] = limpos.flatMap(FollowedPilot::keys).toSet()
        }
    }

    /** Sem store devolve true; sem valor guardado, devolve false. */
    suspend fun estrelasJaEstaoNaVoz(): Boolean {
        // With no store this returns true; with the flag never written, it returns false.
        val s = store ?: return true
        return s.data.first()[Keys.ESTRELAS_NA_VOZ] ?: false
    }

    suspend fun marcarEstrelasNaVoz() {
        // Only ever sets the flag to true; no method here writes false or removes it.
        store?.edit { it[Keys.ESTRELAS_NA_VOZ] = true }
    }

    /** null ou vazio limpa o rival. */
    suspend fun setRival(transponder: String?) {
        // Same rule as setActiveTeamSessionId: trimmed, with null, empty or whitespace-only input
        // removing the key so rivalTransponder reads back as null.
        store?.edit {
            val t = transponder?.trim().orEmpty()
            if (t.isBlank()) it.remove(Keys.RIVAL) else it[Keys.RIVAL] = t
        }
    }

    /** Grava as definições remotas; os países só são gravados se a lista não for vazia. */
    suspend fun applyRemoteSettings(remote: AppSettings, countryIds: Set<String>) {
        // Everything is written inside one edit block, so the remote values land together, and
        // settings collectors see one new emission, not one per key. Keys not written here
        // (ESTRELAS_NA_VOZ, the ULTIMA_MANGA values, VALID_UNTIL, EXPIRED_MSG, and COUNTRIES when
        // countryIds is empty) keep their stored values.
        store?.edit { prefs ->
            prefs[Keys.THEME] = remote.themeMode.name
            prefs[Keys.LANGUAGE] = remote.language.name
            prefs[Keys.TTS_ENABLED] = remote.ttsEnabled
            // Written as given, without the coerceIn that setTtsRate applies.
            prefs[Keys.TTS_RATE] = remote.ttsRate
            prefs[Keys.LAP_TIME] = remote.announceLapTime
            prefs[Keys.FRONT_CAR] = remote.announceFrontCar
            prefs[Keys.BACK_CAR] = remote.announceBackCar
            prefs[Keys.OVERTAKES] = remote.announceOvertakes
            prefs[Keys.THREATS] = remote.threatAlerts
            // Converted to Float like in setThreatGapSec, so it reads back with Float precision.
            prefs[Keys.THREAT_GAP] = remote.threatGapSec.toFloat()
            prefs[Keys.TARGET_GAIN] = remote.targetGainAlerts
            prefs[Keys.STABLE_PACE] = remote.stablePaceAlerts
            prefs[Keys.COUNTDOWN] = remote.announceCountdown
            prefs[Keys.POSITION] = remote.announcePosition
            prefs[Keys.LEADER_GAP] = remote.announceLeaderGap
            prefs[Keys.REMAINING] = remote.announceRemainingTime
            prefs[Keys.LAST_LAP] = remote.announceLastLap
            prefs[Keys.SIGNAL_LOSS] = remote.announceSignalLoss
            prefs[Keys.PACE_DROP] = remote.announcePaceDrop
            prefs[Keys.BEST_LAP] = remote.announceBestLap

            prefs[Keys.SAY_POSITION] = remote.sayPosition
            prefs[Keys.SAY_CAR_NUMBER] = remote.sayCarNumber
            prefs[Keys.SAY_PILOT_NAME] = remote.sayPilotName
            prefs[Keys.SAY_LAP_TIME] = remote.sayLapTime
            prefs[Keys.SAY_RIVAL_CAR_NUMBER] = remote.sayRivalCarNumber
            prefs[Keys.SAY_RIVAL_PILOT_NAME] = remote.sayRivalPilotName
            prefs[Keys.SAY_RIVAL_GAP] = remote.sayRivalGap
            prefs[Keys.SAY_FRONT_GAP] = remote.sayFrontGap
            prefs[Keys.SAY_BACK_GAP] = remote.sayBackGap
            prefs[Keys.PILOT_NAME_STYLE] = remote.pilotNameStyle.name
            prefs[Keys.RIVAL_PILOT_NAME_STYLE] = remote.rivalPilotNameStyle.name

            prefs[Keys.PIT_MODE] = remote.pitBoardMode.name
            // The lambda's last statement is an assignment, so let yields Unit, which is non-null;
            // the elvis branch runs only when the transponder is null or blank. The value is
            // stored without the trim that setRival applies.
            remote.rivalTransponder?.takeIf(String::isNotBlank)?.let { prefs[Keys.RIVAL] = it }
                ?: prefs.remove(Keys.RIVAL)
            // Same set-or-remove rule as the rival transponder above, also without trimming.
            remote.activeTeamSessionId?.takeIf(String::isNotBlank)?.let { prefs[Keys.ACTIVE_TEAM] = it }
                ?: prefs.remove(Keys.ACTIVE_TEAM)
            prefs[Keys.FOLLOW_MODE] = remote.followMode.name
            // Blank keys are filtered as in setFollowedKeys. This key is written from
            // remote.followedKeys, not derived from the followed pilots as setFollowedPilots does.
            prefs[Keys.FOLLOWED_KEYS] = remote.followedKeys.filter(String::isNotBlank).toSet()
            // An empty set removes the key, which decodes to an empty set on read. A non-empty set
            // is encoded as given, without the blank-key cleaning of setFollowedPilots.
            if (remote.followedPilots.isEmpty()) prefs.remove(Keys.FOLLOWED_PILOTS)
            else prefs[Keys.FOLLOWED_PILOTS] = encodeFollowedPilots(remote.followedPilots)
            prefs[Keys.HEAT_EDGES] = remote.announceHeatEdges
            // Saved by id as in setLiveAlerts, so an empty remote set is stored as empty and does
            // not read back as DEFAULTS.
            prefs[Keys.LIVE_ALERTS] = remote.liveAlerts.map { it.id }.toSet()

            // An empty countryIds keeps the previously selected countries rather than clearing
            // them.
            if (countryIds.isNotEmpty()) prefs[Keys.COUNTRIES] = countryIds
        }
    }

    /**
     * The string names are the stored identities. Renaming one leaves the old value unreachable,
     * and the read falls back to its default. Each key's type must match what settings reads and
     * the setters write.
     */
    internal object Keys {
        val THEME = stringPreferencesKey("theme_mode")
        val LANGUAGE = stringPreferencesKey("app_language")
        val TTS_ENABLED = booleanPreferencesKey("tts_enabled")
        val TTS_RATE = floatPreferencesKey("tts_rate")
        val LAP_TIME = booleanPreferencesKey("announce_lap_time")
        val FRONT_CAR = booleanPreferencesKey("announce_front_car")
        val BACK_CAR = booleanPreferencesKey("announce_back_car")
        val OVERTAKES = booleanPreferencesKey("announce_overtakes")
        val THREATS = booleanPreferencesKey("threat_alerts")
        val THREAT_GAP = floatPreferencesKey("threat_gap_sec")
        val TARGET_GAIN = booleanPreferencesKey("target_gain_alerts")
        val STABLE_PACE = booleanPreferencesKey("stable_pace_alerts")
        val COUNTDOWN = booleanPreferencesKey("announce_countdown")
        val POSITION = booleanPreferencesKey("announce_position")
        val LEADER_GAP = booleanPreferencesKey("announce_leader_gap")
        val REMAINING = booleanPreferencesKey("announce_remaining_time")
        val LAST_LAP = booleanPreferencesKey("announce_last_lap")
        val SIGNAL_LOSS = booleanPreferencesKey("announce_signal_loss")
        val PACE_DROP = booleanPreferencesKey("announce_pace_drop")
        val BEST_LAP = booleanPreferencesKey("announce_best_lap")
        val SAY_POSITION = booleanPreferencesKey("say_position")
        val SAY_CAR_NUMBER = booleanPreferencesKey("say_car_number")
        val SAY_PILOT_NAME = booleanPreferencesKey("say_pilot_name")
        val SAY_LAP_TIME = booleanPreferencesKey("say_lap_time")
        val SAY_RIVAL_CAR_NUMBER = booleanPreferencesKey("say_rival_car_number")
        val SAY_RIVAL_PILOT_NAME = booleanPreferencesKey("say_rival_pilot_name")
        val SAY_RIVAL_GAP = booleanPreferencesKey("say_rival_gap")
        val SAY_FRONT_GAP = booleanPreferencesKey("say_front_gap")
        val SAY_BACK_GAP = booleanPreferencesKey("say_back_gap")
        val PILOT_NAME_STYLE = stringPreferencesKey("pilot_name_style")
        val RIVAL_PILOT_NAME_STYLE = stringPreferencesKey("rival_pilot_name_style")
        val PIT_MODE = stringPreferencesKey("pit_board_mode")
        val RIVAL = stringPreferencesKey("rival_transponder")
        val ACTIVE_TEAM = stringPreferencesKey("active_team_session_id")
        val COUNTRIES = stringSetPreferencesKey("last_selected_country_ids")
        val FOLLOW_MODE = stringPreferencesKey("follow_mode")
        val FOLLOWED_KEYS = stringSetPreferencesKey("followed_keys")
        val FOLLOWED_PILOTS = stringPreferencesKey("followed_pilots")
        val ESTRELAS_NA_VOZ = booleanPreferencesKey("estrelas_na_voz")
        val HEAT_EDGES = booleanPreferencesKey("announce_heat_edges")
        val LIVE_ALERTS = stringSetPreferencesKey("live_alerts")
        val ULTIMA_MANGA_NOME = stringPreferencesKey("ultima_manga_nome")
        /**
         * Int keys are referenced by full name because intPreferencesKey is not imported; when
         * absent, both read back as 0.
         */
        val ULTIMA_MANGA_PEDIDO = androidx.datastore.preferences.core.intPreferencesKey("ultima_manga_pedido_pct")
        val ULTIMA_MANGA_POR_DIZER = androidx.datastore.preferences.core.intPreferencesKey("ultima_manga_por_dizer")
        val VALID_UNTIL = stringPreferencesKey("app_valid_until")
        val EXPIRED_MSG = stringPreferencesKey("app_expired_message")
    }
}
