/*
 * Handles each incoming DadoRecebido whose JSON text CoachRelay.parsePayload accepts. That text is
 * parsed again as a JSON object and dispatched on its "t" field. Team config and settings messages
 * go to viewModel.configuracaoDaEquipa with the sender identity. A mute request that passes
 * CoachRelayCodec.ehDaMinhaEquipa for the selected session turns the local microphone off.
 * Malformed JSON, a missing "t" and unknown types are dropped silently.
 */
package com.elbevo.coach.intercom

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class DadoRecebidoCollector(
    private val viewModel: IntercomViewModel,
    private val scope: CoroutineScope,
) : FlowCollector<DadoRecebido> {
    override suspend fun emit(value: DadoRecebido) {
        val recebido = value
        val json = recebido.json
        if (CoachRelay.parsePayload(json) != null) {
            val obj = runCatching { Json.parseToJsonElement(json) as? JsonObject }.getOrNull() ?: return
            val sessionId = viewModel._form.value.selectedSessionId
            val t = (obj["t"] as? JsonPrimitive)?.content ?: return
            when (t) {
                "team_config", "team_settings" -> {
                    viewModel.configuracaoDaEquipa.aoReceber(recebido.deIdentity, obj)
                }
                "mute_request" -> {
                    if (!CoachRelayCodec.ehDaMinhaEquipa(obj, sessionId)) return
                    val target = (obj["targetUserId"] as? JsonPrimitive)?.content
                    // Only the exact text "true" or "false" parses, so "TRUE" gives null and is
                    // ignored.
                    val muted = (obj["muted"] as? JsonPrimitive)?.content?.toBooleanStrictOrNull()
                    val me = viewModel.authRepository.session.value?.user?.id
                    // Muting is only ever applied here; muted=false or another user's id leaves
                    // the mic as it is.
                    if (target != null && target == me && muted == true) {
                        viewModel.intercomEngine.setMicEnabled(false)
                    }
                }
            }
        }
    }
}
