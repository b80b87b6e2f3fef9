/*
 * Turns LiveKit room events into engine state changes, spoken announcements and incoming data for
 * one connection generation. An event is dropped unless its generation still matches the engine's
 * current one, so a collector left over from an earlier room cannot overwrite state. Most
 * participant and track events only refresh state from the room. Joins and leaves also announce
 * the participant in the current language. A disconnect clears state and then asks the engine to
 * reconnect.
 */
package com.elbevo.coach.intercom

import com.elbevo.coach.data.local.AppLanguage

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class RoomEventCollector(
    private val generation: Int,
    private val engine: IntercomEngine,
    private val room: Room
) : FlowCollector<RoomEvent> {
    override suspend fun emit(event: RoomEvent) {
        // ignora eventos de uma ligação anterior
        if (generation != engine.connectionGeneration) return

        when (event) {
            is RoomEvent.Connected,
            is RoomEvent.ParticipantMetadataChanged,
            is RoomEvent.ParticipantNameChanged,
            is RoomEvent.TrackMuted,
            is RoomEvent.TrackUnmuted,
            is RoomEvent.TrackPublished,
            is RoomEvent.TrackUnpublished,
            is RoomEvent.TrackSubscribed,
            is RoomEvent.TrackUnsubscribed,
            is RoomEvent.ActiveSpeakersChanged -> engine.updateRoomState(room)
            is RoomEvent.ParticipantConnected -> {
                // The display name falls back from a non-blank name to the identity, then to the
                // engine's text for intercom.participante. For example, a blank name with identity
                // "u1" gives "u1".
                val nome = event.participant.name?.takeIf { it.isNotBlank() }
                    ?: event.participant.identity?.value
                    ?: engine.textosDeFora("intercom.participante")
                val msg = when (engine.currentLanguage) {
                    AppLanguage.PT -> "$nome entrou no intercom"
                    AppLanguage.EN -> "$nome joined the intercom"
                    AppLanguage.ES -> "$nome entró en el intercom"
                    AppLanguage.FR -> "$nome a rejoint l'intercom"
                }
                // Announces only when the audio engine reports nothing pending, so a join that
                // arrives during other speech is skipped rather than queued; the room state is
                // refreshed either way.
                if (engine.audioEngine.pendingCount() == 0) engine.audioEngine.speak(mensagem = msg, interromper = false)
                engine.updateRoomState(room)
            }
            is RoomEvent.ParticipantDisconnected -> {
                val nome = event.participant.name?.takeIf { it.isNotBlank() }
                    ?: event.participant.identity?.value
                    ?: engine.textosDeFora("intercom.participante")
                val msg = when (engine.currentLanguage) {
                    AppLanguage.PT -> "$nome saiu do intercom"
                    AppLanguage.EN -> "$nome left the intercom"
                    AppLanguage.ES -> "$nome salió del intercom"
                    AppLanguage.FR -> "$nome a quitté l'intercom"
                }
                if (engine.audioEngine.pendingCount() == 0) engine.audioEngine.speak(mensagem = msg, interromper = false)
                engine.updateRoomState(room)
            }
            is RoomEvent.Reconnecting -> engine._state.update { it.copy(connection = IntercomConnection.RECONNECTING) }
            is RoomEvent.Reconnected -> engine.updateRoomState(room) { it.copy(connection = IntercomConnection.CONNECTED) }
            is RoomEvent.Disconnected -> {
                // Resets the mic session flag and clears mic, participants, audio level and error
                // before a reconnect is scheduled, so nothing from the lost room stays visible.
                engine._micSessionActive.value = false
                engine._state.update {
                    it.copy(
                        connection = IntercomConnection.DISCONNECTED,
                        micEnabled = false,
                        participants = emptyList(),
                        incomingAudioLevel = 0f,
                        isReceivingAudio = false,
                        engineError = null
                    )
                }
                engine.scheduleReconnect()
            }
            is RoomEvent.DataReceived -> engine._incomingData.tryEmit(
                DadoRecebido(
                    deIdentity = event.participant?.identity?.value,
                    json = event.data.decodeToString()
                )
            )
            else -> Unit
        }
    }
}
