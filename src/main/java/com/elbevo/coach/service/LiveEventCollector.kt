package com.elbevo.coach.service

import com.elbevo.coach.data.remote.LiveEvent
import com.elbevo.coach.data.repository.ConnectionState
import com.elbevo.coach.engine.FocoDoPiloto
import com.elbevo.coach.engine.FollowAnnouncer
import com.elbevo.coach.engine.LiveAlertsEngine
import com.elbevo.coach.engine.RaceCoachEngine

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/**
 * Eventos da ligação ao vivo: [LiveEvent.Snapshot] segue o mesmo tratamento de snapshot do
 * refresh; [LiveEvent.Status] atualiza o estado da ligação no repositório e, ao cair, avisa
 * na notificação.
 */
internal class LiveEventCollector(
    private val socketState: Ref.ObjectRef<ConnectionState>,
    private val service: PitwallForegroundService,
    private val coach: RaceCoachEngine?,
    private val announcer: FollowAnnouncer,
    private val foco: FocoDoPiloto,
    private val alerts: LiveAlertsEngine,
) : FlowCollector<LiveEvent> {
    override suspend fun emit(value: LiveEvent) { when (value) {
        is LiveEvent.Snapshot -> {
            onStartCommandHandleSnapshot(service, coach, announcer, foco, alerts, value.snapshot)
        }
        is LiveEvent.Status -> {
            // Status is binary here: anything not connected becomes DISCONNECTED.
            val novo = if (value.connected) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED
            // This Ref is shared with the refresh collector. While connected and with the push
            // source on, refresh requests publish ALREADY_FRESH without fetching.
            socketState.element = novo
            service.telemetryRepository.updateConnection(novo)
            // Only a loss is announced. Reconnecting does not rewrite the notification here.
            if (!value.connected) {
                // Ligação perdida: aviso na notificação.
                service.updateNotification(service.textosDeFora("servico.ligacao_perdida_reconectar"))
            }
        }
    } }
}
