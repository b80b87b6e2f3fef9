package com.elbevo.coach.service

import com.elbevo.coach.data.repository.ConnectionState
import com.elbevo.coach.data.repository.RefreshResult
import com.elbevo.coach.domain.model.RaceSnapshot
import com.elbevo.coach.engine.FocoDoPiloto
import com.elbevo.coach.engine.FollowAnnouncer
import com.elbevo.coach.engine.LiveAlertsEngine
import com.elbevo.coach.engine.RaceCoachEngine

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Trata um pedido de atualização única: refresh (a menos que a fonte push já esteja ligada) e publicação do resultado. */
internal class TelemetryRefreshCollector(
    private val pushSource: Ref.BooleanRef,
    private val socketState: Ref.ObjectRef<ConnectionState>,
    private val service: PitwallForegroundService,
    private val scope: CoroutineScope,
    private val refreshNow: Ref.ObjectRef<suspend () -> RaceSnapshot?>,
    private val coach: RaceCoachEngine?,
    private val announcer: FollowAnnouncer,
    private val foco: FocoDoPiloto,
    private val alerts: LiveAlertsEngine,
) : FlowCollector<Unit> {
    /**
     * Every request ends with exactly one published outcome: ALREADY_FRESH, UPDATED or FAILED.
     */
    override suspend fun emit(value: Unit) {
        // Com a fonte push ativa e ligada os dados já chegam por ela: só se publica que já estão atualizados.
        if (pushSource.element && socketState.element != ConnectionState.DISCONNECTED) {
            service.telemetryRepository.publishRefreshOutcome(RefreshResult.ALREADY_FRESH)
            return
        }
        // A thrown exception is treated like a null snapshot, so it is published as FAILED.
        val snap = runCatching { refreshNow.element.invoke() }.getOrNull()
        // The snapshot is handled before UPDATED is published.
        if (snap != null) onStartCommandHandleSnapshot(service, coach, announcer, foco, alerts, snap)
        // Uma falha no refresh também é publicada como resultado.
        service.telemetryRepository.publishRefreshOutcome(
            if (snap != null) RefreshResult.UPDATED else RefreshResult.FAILED,
        )
    }
}
