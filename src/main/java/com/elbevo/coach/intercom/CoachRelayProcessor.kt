package com.elbevo.coach.intercom

import com.elbevo.coach.data.local.AppLanguage
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * Processa sinais relayados do coach.
 *
 * Tipos aceitos (campo `t`):
 *   - team_settings, team_config, coach_state: sinais silenciosos; `id` opcional, deduplicado.
 *   - analysis: sinal silencioso com `at` (ms).
 *   - phrase:
 *     { "t":"phrase", "id":uuid, "text":"...", "lang":"<nome de AppLanguage>", "at":ms }
 *
 * As frases são entregues ao [CoachPhraseSpeaker] (TTS).
 *
 * Frescor: frases e análises com `at` mais velho que [MAX_AGE_MS] são ignoradas.
 */
class CoachRelayProcessor(
    private val speaker: CoachPhraseSpeaker,
    /** Chamado para sinais silenciosos (team_config/team_settings/coach_state/analysis). */
    private val onSilentSignal: ((type: String, payload: JsonObject) -> Unit)? = null,
    private val nowMs: () -> Long = { com.elbevo.coach.shared.time.nowMs() },
) {
    companion object {
        const val MAX_AGE_MS = 8_000L
        private const val MAX_DEDUPE_IDS = 128
    }

    // Holds the same ids as `seen`, in arrival order, so the oldest can be evicted.
    private val seenIds = ArrayDeque<String>()
    private val seen = LinkedHashSet<String>()

    /**
     * Processa um payload cru recebido. Retorna true quando aceito
     * (frase de fala, team_config, team_settings, coach_state ou analysis), false quando descartado.
     */
    fun onIncoming(raw: String): Boolean {
        val payload = CoachRelayCodec.parsePayload(raw)?.jsonObject ?: return false
        val type = payload["t"]?.jsonPrimitive?.content ?: return false
        return when (type) {
            "phrase" -> {
                val id = payload["id"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
                    ?: return false
                val at = payload["at"]?.jsonPrimitive?.long ?: return false
                val text = payload["text"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
                    ?: return false
                // Age is local clock minus the sender's `at`, so clock skew counts. Example: now
                // 20_000, at 11_000 gives 9_000 > 8_000, dropped. A future `at` gives a negative
                // age and always passes.
                if (nowMs() - at > MAX_AGE_MS) return false // sinal velho demais
                // The id is only marked after the fields and freshness pass, so a rejected payload
                // does not use up its id and a valid resend is still spoken.
                if (!markSeen(id)) return false // já pronunciada (mesmo id)
                // A null, missing or unknown language name reaches the speaker as null.
                val lang = payload["lang"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.content
                    ?.let { name -> AppLanguage.entries.find { it.name == name } }
                speaker.speak(text, lang)
                true
            }
            "analysis" -> {
                val at = payload["at"]?.jsonPrimitive?.long ?: return false
                if (nowMs() - at > MAX_AGE_MS) return false // sinal velho demais
                onSilentSignal?.invoke(type, payload)
                true
            }
            "team_config", "team_settings", "coach_state" -> {
                // id opcional, mas deduplica o que tiver
                val id = payload["id"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
                // A missing or blank id skips dedupe, so every such signal is delivered.
                if (id != null && !markSeen(id)) return false
                onSilentSignal?.invoke(type, payload)
                true
            }
            else -> false
        }
    }

    private fun markSeen(id: String): Boolean {
        if (!seen.add(id)) return false
        seenIds.addLast(id)
        // Keeps the 128 newest ids; an older id falls out of both collections and would be
        // accepted again.
        while (seenIds.size > MAX_DEDUPE_IDS) seen.remove(seenIds.removeFirst())
        return true
    }
}
