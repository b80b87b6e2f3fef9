/*
 * Carries coach telemetry over the intercom engine, with a host flag choosing the direction. While
 * the flag is false, each incoming data item's json goes to a CoachRelayProcessor, which also
 * receives the speaker. Its callback turns "analysis" and "coach_state" messages into repository
 * updates on a background scope. While the flag is true, incoming data is ignored and
 * onCoachAnalysis broadcasts analysis and phrase messages instead. The companion object only
 * forwards JSON building and parsing to CoachRelayCodec.
 */
package com.elbevo.coach.intercom

import com.elbevo.coach.data.local.AppLanguage
import com.elbevo.coach.data.repository.ConnectionState
import com.elbevo.coach.data.repository.LiveTelemetryRepository
import com.elbevo.coach.domain.model.CoachAnalysis
import com.elbevo.coach.shared.time.uuidString

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Transporte hub↔membro sobre o engine do intercom. */
@Singleton
class CoachRelay
    @Inject
    constructor(
        private val intercomEngine: IntercomEngine,
        speaker: CoachPhraseSpeaker,
        private val telemetryRepository: LiveTelemetryRepository,
    ) {
        // SupervisorJob keeps a failing repository update from cancelling the incoming-data
        // collector or later launches.
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // Starts false, so a new instance acts as a member and processes incoming data until
        // setHost(true) is called.
        private val host = MutableStateFlow(false)

        // The callback receives the message type and parsed root object; any type other than the
        // two handled below is ignored.
        private val processor = CoachRelayProcessor(speaker, handler@{ type, root ->
            when (type) {
                "analysis" -> {
                    // A null result from parsing drops the message without touching the
                    // repository.
                    parseAnalysis(root)?.let { analysis ->
                        scope.launch {
                            telemetryRepository.updateAnalysis(analysis)
                            // A blank remaining time is not written, so the repository's current
                            // value is not overwritten with an empty one.
                            if (analysis.remainingTime.isNotBlank()) {
                                telemetryRepository.updateRemainingTime(analysis.remainingTime)
                            }
                            // Each received analysis is treated as evidence the link is live, so
                            // the connection is set to connected every time.
                            telemetryRepository.updateConnection(ConnectionState.CONNECTED)
                        }
                    }
                }
                "coach_state" -> {
                    // Only the exact strings "true" or "false" pass; a missing key or content such
                    // as "True" ends the handler with no update.
                    val active = root["active"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: return@handler
                    scope.launch {
                        telemetryRepository.updateConnection(
                            if (active) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED,
                        )
                    }
                }
            }
        })

        init {
            // The host check runs per item, so changing the flag affects the next message without
            // restarting collection.
            scope.launch {
                intercomEngine.incomingData.collect { data ->
                    if (host.value) return@collect
                    processor.onIncoming(data.json)
                }
            }
        }

        fun setHost(isHost: Boolean) {
            host.value = isHost
        }

        fun onCoachAnalysis(analysis: CoachAnalysis, language: AppLanguage? = null) {
            // Members return here, so only the host broadcasts analyses.
            if (!host.value) return
            // The analysis message is sent first, then the phrase; a blank audioPhrase means only
            // the analysis message goes out.
            intercomEngine.sendData(analysisJson(analysis))
            if (analysis.audioPhrase.isNotBlank()) {
                intercomEngine.sendData(phraseJson(analysis, language = language))
            }
        }

        // No host check here, unlike onCoachAnalysis; the state is sent whatever the role.
        fun sendCoachState(active: Boolean) {
            intercomEngine.sendData(coachStateJson(active))
        }

        fun sendMicMuted(muted: Boolean) {
            intercomEngine.sendData(micJson(muted))
        }

        // Default id and nowMs arguments are evaluated on each call, giving every message a fresh
        // uuid and clock reading unless the caller passes fixed values.
        companion object {
            fun helloJson(role: IntercomRole): String =
                CoachRelayCodec.helloJson(role)

            fun micJson(muted: Boolean): String =
                CoachRelayCodec.micJson(muted)

            fun analysisJson(
                analysis: CoachAnalysis,
                nowMs: Long = com.elbevo.coach.shared.time.nowMs(),
            ): String = CoachRelayCodec.analysisJson(analysis, nowMs)

            fun phraseJson(
                analysis: CoachAnalysis,
                id: String = uuidString(),
                nowMs: Long = com.elbevo.coach.shared.time.nowMs(),
                language: AppLanguage? = null,
            ): String = CoachRelayCodec.phraseJson(analysis, id, nowMs, language)

            fun coachStateJson(
                active: Boolean,
                id: String = uuidString(),
            ): String = CoachRelayCodec.coachStateJson(active, id)

            fun rosterChangedJson(id: String = uuidString()): String =
                CoachRelayCodec.rosterChangedJson(id)

            fun muteRequestJson(
                targetUserId: String,
                muted: Boolean,
                id: String = uuidString(),
                equipaId: String? = null,
            ): String = CoachRelayCodec.muteRequestJson(targetUserId, muted, id, equipaId)

            fun teamConfigJson(
                payload: JsonElement,
                id: String = uuidString(),
                nowMs: Long = com.elbevo.coach.shared.time.nowMs(),
                equipaId: String? = null,
            ): String = CoachRelayCodec.teamConfigJson(payload, id, nowMs, equipaId)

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
                CoachRelayCodec.teamSettingsJson(
                    announceLapTime,
                    announceFrontCar,
                    announceBackCar,
                    announceOvertakes,
                    threatAlerts,
                    threatGapSec,
                    targetGainAlerts,
                    stablePaceAlerts,
                    language,
                    id,
                    nowMs,
                    equipaId,
                )

            /**
             * Also used by the processor callback above to decode incoming "analysis" messages.
             */
            fun parseAnalysis(root: JsonObject): CoachAnalysis? =
                CoachRelayCodec.parseAnalysis(root)

            fun parsePayload(raw: String): JsonElement? =
                CoachRelayCodec.parsePayload(raw)
        }
    }
