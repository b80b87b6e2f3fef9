package com.elbevo.coach.data.repository

import com.elbevo.coach.domain.model.CoachAnalysis
import com.elbevo.coach.domain.model.RaceSnapshot
import com.elbevo.coach.shared.time.nowMs
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

@Singleton
class LiveTelemetryRepository @Inject constructor() {
    /** Relógio injetável; por padrão o relógio real. */
    var clockMs: () -> Long = { nowMs() }

    /**
     * With replay = 1, a late subscriber immediately gets the latest value.
     */
    private val _analysisFlow = MutableSharedFlow<CoachAnalysis>(replay = 1)
    val analysisFlow: SharedFlow<CoachAnalysis> = _analysisFlow.asSharedFlow()

    private val _connectionFlow = MutableSharedFlow<ConnectionState>(replay = 1)
    val connectionFlow: SharedFlow<ConnectionState> = _connectionFlow.asSharedFlow()

    private val _remainingTimeFlow = MutableSharedFlow<String>(replay = 1)
    val remainingTimeFlow: SharedFlow<String> = _remainingTimeFlow.asSharedFlow()

    private val _snapshotFlow = MutableSharedFlow<RaceSnapshot>(replay = 1)
    val snapshotFlow: SharedFlow<RaceSnapshot> = _snapshotFlow.asSharedFlow()

    /** Instante (ms) do último snapshot recebido. */
    private val _lastSnapshotAtFlow = MutableSharedFlow<Long>(replay = 1)
    val lastSnapshotAtFlow: SharedFlow<Long> = _lastSnapshotAtFlow.asSharedFlow()

    suspend fun updateAnalysis(analysis: CoachAnalysis) {
        _analysisFlow.emit(analysis)
    }

    suspend fun updateConnection(state: ConnectionState) {
        _connectionFlow.emit(state)
    }

    suspend fun updateRemainingTime(time: String) {
        _remainingTimeFlow.emit(time)
    }

    /**
     * The arrival time is emitted before the snapshot, so a collector that sees the new snapshot
     * already has its time.
     */
    suspend fun updateSnapshot(snapshot: RaceSnapshot) {
        _lastSnapshotAtFlow.emit(clockMs())
        _snapshotFlow.emit(snapshot)
    }

    /** Zera o replay cache das flows de snapshot, análise, tempo restante e instante do último
     *  snapshot; o estado da conexão é mantido. */
    fun limparCorridaAnterior() {
        // The connection flow is left alone, so its last state survives the reset.
        _snapshotFlow.resetReplayCache()
        _analysisFlow.resetReplayCache()
        _remainingTimeFlow.resetReplayCache()
        _lastSnapshotAtFlow.resetReplayCache()
    }

    // Pedidos de refresh manual: sem replay e com buffer extra de 1, pra tryEmit não precisar suspender.
    private val _refreshRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val refreshRequests: SharedFlow<Unit> = _refreshRequests.asSharedFlow()

    // Desfechos das varreduras de refresh; replay=1 guarda o último pra quem assinar depois.
    private val _refreshOutcomes = MutableSharedFlow<RefreshOutcome>(replay = 1, extraBufferCapacity = 4)
    val refreshOutcomes: SharedFlow<RefreshOutcome> = _refreshOutcomes.asSharedFlow()

    /** True = havia assinante e o pulso foi aceito. False = nenhum assinante (ou buffer cheio) —
     *  pulso descartado, sem efeito. */
    fun requestRefresh(): Boolean {
        // With no replay, tryEmit to zero subscribers succeeds and discards the value. This check
        // makes that case return false.
        if (_refreshRequests.subscriptionCount.value == 0) return false
        // Returns false if an earlier pulse still fills the single buffer slot.
        return _refreshRequests.tryEmit(Unit)
    }

    /** Publica o desfecho da varredura com o instante atual (best-effort). */
    fun publishRefreshOutcome(result: RefreshResult) {
        // The tryEmit result is ignored, so an outcome can be dropped when the buffer is full.
        _refreshOutcomes.tryEmit(RefreshOutcome(result, clockMs()))
    }
}
