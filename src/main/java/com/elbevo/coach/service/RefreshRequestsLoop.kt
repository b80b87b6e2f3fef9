/*
 * Collects the repository's single-refresh request flow and handles every request with one
 * TelemetryRefreshCollector built from the shared references. Because the references themselves
 * are passed, and not their current values, each request sees the push flag, socket state and
 * refresh function as they are when it arrives.
 */
package com.elbevo.coach.service

import com.elbevo.coach.data.repository.ConnectionState
import com.elbevo.coach.domain.model.RaceSnapshot
import com.elbevo.coach.engine.FocoDoPiloto
import com.elbevo.coach.engine.FollowAnnouncer
import com.elbevo.coach.engine.LiveAlertsEngine
import com.elbevo.coach.engine.RaceCoachEngine

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

/**
 * Recolhe os pedidos de atualização única do repositório e trata cada um com
 * [TelemetryRefreshCollector].
 */
internal class RefreshRequestsLoop(
    private val service: PitwallForegroundService,
    private val pushSource: Ref.BooleanRef,
    private val socketState: Ref.ObjectRef<ConnectionState>,
    private val refreshNow: Ref.ObjectRef<suspend () -> RaceSnapshot?>,
    private val coach: RaceCoachEngine?,
    private val announcer: FollowAnnouncer,
    private val foco: FocoDoPiloto,
    private val alerts: LiveAlertsEngine,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Flow collection handles one emission at a time, so a slow refresh delays the next
        // request. The call suspends until the flow completes or the calling coroutine is
        // cancelled.
        service.telemetryRepository.refreshRequests.collect(
            TelemetryRefreshCollector(
                pushSource,
                socketState,
                service,
                scope,
                refreshNow,
                coach,
                announcer,
                foco,
                alerts,
            ),
        )
    }
}
