/*
 * Builds and parses the short JSON frames sent over the intercom, each tagged by a "t" key that
 * names its kind. The factory methods take domain values plus an optional id, timestamp and team
 * id, build a JsonObject and return its text. ehDaMinhaEquipa decides whether a decoded object
 * belongs to the local team, parseAnalysis rebuilds a CoachAnalysis from an "analysis" object, and
 * parsePayload turns a raw frame back into a JsonElement. The private readers share one rule: a
 * missing key or a JSON null reads as absent, and a value that fails conversion falls back to a
 * default, so ids and timestamps can be pinned for repeatable output.
 */
package com.elbevo.coach.intercom

import com.elbevo.coach.data.local.AppLanguage
import com.elbevo.coach.domain.model.CoachAnalysis
import com.elbevo.coach.domain.model.LineState
import com.elbevo.coach.domain.model.Trend
import com.elbevo.coach.shared.time.uuidString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Codificação compacta (JSON curto, chaves curtas) das mensagens trocadas
 * no intercom.
 *
 * Todas as factories / parsers são puros (testáveis sem socket).
 */
object CoachRelayCodec {

    /**
     * ignoreUnknownKeys only matters when decoding into serializable classes; parseToJsonElement,
     * the only use here, keeps every key anyway.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // Chave short para o id da equipa — igual nos dois lados.
    const val CHAVE_EQUIPA = "eq"

    /**
     * Filtro de isolamento por equipa.
     * - Mensagem SEM eq (`eq` ausente/null/vazio) → allow-all.
     * - minhaEquipaId nulo ou vazio → true.
     * - Caso contrário → true só se eq == minhaEquipaId.
     */
    fun ehDaMinhaEquipa(root: JsonObject, minhaEquipaId: String?): Boolean {
        // A JSON null is treated like a missing key, and a blank string such as "" or "  " also
        // counts as no team.
        val eq = root[CHAVE_EQUIPA].takeIf { it !is JsonNull }?.jsonPrimitive?.content
            ?.takeIf { it.isNotBlank() }
        // Frames with no team tag reach everyone, including mute_request, team_config and
        // team_settings sent with a blank equipaId.
        if (eq == null) return true          // sem eq → allow-all
        // Example: eq "A" with minhaEquipaId "B" gives false; with null or "" gives true; with "A"
        // gives true.
        return minhaEquipaId.isNullOrBlank() || eq == minhaEquipaId
    }

    /**
     * The role travels as its enum constant name, so both sides must share the same IntercomRole
     * constants.
     */
    fun helloJson(role: IntercomRole): String =
        buildJsonObject {
            put("t", "hello")
            put("role", role.name)
        }.toString()

    fun micJson(muted: Boolean): String =
        buildJsonObject {
            put("t", "mic")
            put("muted", muted)
        }.toString()

    fun phraseJson(
        analysis: CoachAnalysis,
        id: String = uuidString(),
        nowMs: Long = com.elbevo.coach.shared.time.nowMs(),
        language: AppLanguage? = null,
    ): String =
        buildJsonObject {
            put("t", "phrase")
            put("id", id)
            put("lap", analysis.lapNumber)
            put("text", analysis.audioPhrase)
            // Priority comes from isCriticalPhrase: for example positionDelta -1 gives "critical"
            // whatever the state, as do the states MISSED, LOST and LAST_LAP.
            put("prio", if (analysis.isCriticalPhrase()) "critical" else "normal")
            put("at", nowMs)
            // Só quando fornecida.
            if (language != null) put("lang", language.name)
        }.toString()

    fun coachStateJson(
        active: Boolean,
        id: String = uuidString(),
    ): String =
        buildJsonObject {
            put("t", "coach_state")
            put("id", id)
            put("active", active)
        }.toString()

    fun rosterChangedJson(
        id: String = uuidString(),
        nowMs: Long = com.elbevo.coach.shared.time.nowMs(),
    ): String =
        buildJsonObject {
            put("t", "roster_changed")
            put("id", id)
            put("at", nowMs)
        }.toString()

    /**
     * The target is named by user id, and the muted flag says which way to switch it.
     */
    fun muteRequestJson(
        targetUserId: String,
        muted: Boolean,
        id: String = uuidString(),
        equipaId: String? = null,
    ): String =
        buildJsonObject {
            put("t", "mute_request")
            put("id", id)
            put("targetUserId", targetUserId)
            put("muted", muted)
            // A null or blank equipaId leaves eq out rather than writing an empty value, so
            // ehDaMinhaEquipa accepts the frame on every receiver.
            if (equipaId != null && equipaId.isNotBlank()) put(CHAVE_EQUIPA, equipaId)
        }.toString()

    /**
     * Factory da mensagem `analysis`. Campos em chave curta
     * para economia de bytes. Omite `audioPhrase`. Arrays de recentLaps
     * truncados a 3 elementos.
     */
    fun analysisJson(
        a: CoachAnalysis,
        nowMs: Long = com.elbevo.coach.shared.time.nowMs(),
    ): String =
        buildJsonObject {
            put("t", "analysis")
            // "at" is written for the receiver but parseAnalysis never reads it back.
            put("at", nowMs)
            put("pilot", a.pilotName)
            put("pos", a.position)
            put("posDelta", a.positionDelta)
            put("lap", a.lapNumber)
            put("lapSec", a.lapTimeSec)
            put("bestSec", a.bestLapSec)
            put("totalSec", a.totalTimeSec)
            put("pb", a.isPersonalBest)
            put("sb", a.isSessionBest)
            put("newLap", a.isNewLap)
            put("state", a.state.name)
            put("running", a.isRunning)
            // remaining and countdown go as preformatted text and are read back as strings,
            // defaulting to "".
            put("remaining", a.remainingTime)
            put("countdown", a.countdown)
            put("leader", a.leaderPilotName)
            put("leaderGap", a.gapToLeaderSec)
            put("leaderTrend", a.leaderTrend.name)
            put("leaderLaps", a.leaderLapsDiff)
            // Each recent-laps array keeps at most the first 3 values; jsonLaps also cuts to 3 on
            // the reading side, so both ends agree.
            putJsonArray("leaderRecentLaps") {
                a.leaderRecentLaps.take(3).forEach { add(it) }
            }
            // Nullable names, gaps and car numbers are written as JSON null when absent, which
            // jsonStr and jsonDouble map back to null.
            put("front", a.frontPilotName)
            put("frontGap", a.frontGapSec)
            put("frontTrend", a.frontTrend.name)
            put("frontLaps", a.frontLapsDiff)
            put("frontCar", a.frontCarNumber)
            putJsonArray("frontRecentLaps") {
                a.frontRecentLaps.take(3).forEach { add(it) }
            }
            put("back", a.backPilotName)
            put("backGap", a.backGapSec)
            put("backTrend", a.backTrend.name)
            put("backLaps", a.backLapsDiff)
            put("backCar", a.backCarNumber)
            putJsonArray("backRecentLaps") {
                a.backRecentLaps.take(3).forEach { add(it) }
            }
            put("rival", a.rivalName)
            put("rivalGap", a.rivalGapSec)
            put("rivalTrend", a.rivalTrend.name)
            put("rivalLaps", a.rivalLapsDiff)
        }.toString()

    /**
     * Returns the primitive's text, so 12 reads as "12" and true as "true"; the typed readers
     * below all convert from this text.
     */
    private fun JsonObject.jsonStr(key: String): String? =
        this[key].takeIf { it !is JsonNull }?.jsonPrimitive?.content

    /**
     * A missing key, a null, or non-integer text such as "3.5" all give 0, so absent and zero
     * cannot be told apart.
     */
    private fun JsonObject.jsonInt(key: String): Int =
        jsonStr(key)?.toIntOrNull() ?: 0

    private fun JsonObject.jsonDouble(key: String): Double? =
        jsonStr(key)?.toDoubleOrNull()

    /**
     * Only the exact texts "true" and "false" are accepted; anything else, including "TRUE", reads
     * as false.
     */
    private fun JsonObject.jsonBool(key: String): Boolean =
        jsonStr(key)?.toBooleanStrictOrNull() ?: false

    /**
     * Matching is by exact enum name, so an unknown or differently cased name falls back to NONE.
     */
    private fun JsonObject.jsonTrend(key: String): Trend {
        val s = jsonStr(key) ?: return Trend.NONE
        return Trend.entries.firstOrNull { it.name == s } ?: Trend.NONE
    }

    private fun JsonObject.jsonLaps(key: String): List<Double> {
        // A missing key or a JSON null gives an empty list rather than null.
        val el = this[key].takeIf { it !is JsonNull } ?: return emptyList()
        val arr = el.jsonArray
        // Non-numeric entries are dropped before the cut, e.g. [1.5, null, 2.0, 3.0, 4.0] becomes
        // [1.5, 2.0, 3.0].
        return arr.mapNotNull { it.jsonPrimitive.doubleOrNull }.take(3)
    }

    /**
     * Parse `type=analysis` → [CoachAnalysis]. Campos ausentes ou inválidos
     * caem num valor por omissão.
     *
     * `state` ausente ou `LineState` desconhecido → null (ignoramos mensagem).
     */
    fun parseAnalysis(root: JsonObject): CoachAnalysis? {
        // Without a state the whole message is rejected, unlike the other fields, which fall back
        // to defaults.
        val stateName = root.jsonStr("state") ?: return null
        // The name must match a LineState constant exactly, case included, for example a sender
        // using a newer constant yields null.
        val state = LineState.entries.firstOrNull { it.name == stateName } ?: return null
        // Car numbers arrive as JSON numbers but are read through their text, so 7 becomes 7 and a
        // fractional value becomes null.
        return CoachAnalysis(
            pilotName = root.jsonStr("pilot") ?: "",
            position = root.jsonInt("pos"),
            lapNumber = root.jsonInt("lap"),
            lapTimeSec = root.jsonDouble("lapSec") ?: 0.0,
            isPersonalBest = root.jsonBool("pb"),
            isSessionBest = root.jsonBool("sb"),
            frontPilotName = root.jsonStr("front"),
            frontGapSec = root.jsonDouble("frontGap"),
            frontTrend = root.jsonTrend("frontTrend"),
            backPilotName = root.jsonStr("back"),
            backGapSec = root.jsonDouble("backGap"),
            backTrend = root.jsonTrend("backTrend"),
            state = state,
            // a frase não segue na análise: vai na sua própria mensagem `phrase`
            audioPhrase = "",
            isNewLap = root.jsonBool("newLap"),
            totalTimeSec = root.jsonDouble("totalSec") ?: 0.0,
            bestLapSec = root.jsonDouble("bestSec") ?: 0.0,
            leaderPilotName = root.jsonStr("leader"),
            gapToLeaderSec = root.jsonDouble("leaderGap"),
            leaderTrend = root.jsonTrend("leaderTrend"),
            positionDelta = root.jsonInt("posDelta"),
            remainingTime = root.jsonStr("remaining") ?: "",
            countdown = root.jsonStr("countdown") ?: "",
            isRunning = root.jsonBool("running"),
            rivalName = root.jsonStr("rival"),
            rivalGapSec = root.jsonDouble("rivalGap"),
            rivalTrend = root.jsonTrend("rivalTrend"),
            rivalLapsDiff = root.jsonInt("rivalLaps"),
            leaderLapsDiff = root.jsonInt("leaderLaps"),
            frontLapsDiff = root.jsonInt("frontLaps"),
            backLapsDiff = root.jsonInt("backLaps"),
            frontCarNumber = root.jsonStr("frontCar")?.toIntOrNull(),
            backCarNumber = root.jsonStr("backCar")?.toIntOrNull(),
            leaderRecentLaps = root.jsonLaps("leaderRecentLaps"),
            frontRecentLaps = root.jsonLaps("frontRecentLaps"),
            backRecentLaps = root.jsonLaps("backRecentLaps"),
        )
    }

    // ── team config share ─────

    /**
     * Factory da mensagem `team_config`: o objecto `config` segue
     * como `JsonElement` sem conversão.
     */
    fun teamConfigJson(
        payload: kotlinx.serialization.json.JsonElement,
        id: String = uuidString(),
        nowMs: Long = com.elbevo.coach.shared.time.nowMs(),
        equipaId: String? = null,
    ): String =
        buildJsonObject {
            put("t", "team_config")
            put("id", id)
            // The config element is embedded as given, with no check of its shape, so the receiver
            // must interpret it.
            put("config", payload)
            put("at", nowMs)
            // Same team-tag rule as mute_request: the key is present only for a non-blank
            // equipaId.
            if (equipaId != null && equipaId.isNotBlank()) put(CHAVE_EQUIPA, equipaId)
        }.toString()

    /** Factory de `team_settings`. */
    fun teamSettingsJson(
        announceLapTime: Boolean,
        announceFrontCar: Boolean,
        announceBackCar: Boolean,
        announceOvertakes: Boolean,
        threatAlerts: Boolean,
        threatGapSec: Double,
        targetGainAlerts: Boolean,
        stablePaceAlerts: Boolean,
        language: String,
        id: String = uuidString(),
        nowMs: Long = com.elbevo.coach.shared.time.nowMs(),
        equipaId: String? = null,
    ): String =
        buildJsonObject {
            // Each setting is a flat top-level key; language here is a free string, while phrase
            // sends an AppLanguage constant name.
            put("t", "team_settings")
            put("id", id)
            put("announceLapTime", announceLapTime)
            put("announceFrontCar", announceFrontCar)
            put("announceBackCar", announceBackCar)
            put("announceOvertakes", announceOvertakes)
            put("threatAlerts", threatAlerts)
            // The threshold goes as a JSON number in seconds and keeps its fractional part, e.g.
            // 1.5.
            put("threatGapSec", threatGapSec)
            put("targetGainAlerts", targetGainAlerts)
            put("stablePaceAlerts", stablePaceAlerts)
            put("language", language)
            put("at", nowMs)
            if (equipaId != null && equipaId.isNotBlank()) put(CHAVE_EQUIPA, equipaId)
        }.toString()

    /**
     * Parse tolerante de um frame bruto → qualquer `Json` element.
     * `null` em frame corrompido/vazio — um payload estranho nunca lança.
     */
    fun parsePayload(raw: String): kotlinx.serialization.json.JsonElement? =
        runCatching { json.parseToJsonElement(raw) }.getOrNull()
}
