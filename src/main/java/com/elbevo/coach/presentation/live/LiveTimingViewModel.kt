package com.elbevo.coach.presentation.live

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elbevo.coach.data.local.FavoritePilotEntity
import com.elbevo.coach.data.repository.ConnectionState
import com.elbevo.coach.data.repository.FavoritesRepository
import com.elbevo.coach.data.repository.LiveTelemetryRepository
import com.elbevo.coach.data.repository.RefreshResult
import com.elbevo.coach.domain.model.RaceSnapshot
import com.elbevo.coach.shared.time.nowMs
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Estado do ecrã de cronometragem ao vivo: snapshot, frescor, ligação, refresh
 * manual e favoritos.
 */
@HiltViewModel
class LiveTimingViewModel @Inject constructor(
    private val telemetryRepository: LiveTelemetryRepository,
    private val favoritesRepository: FavoritesRepository,
) : ViewModel() {

    /**
     * Trava de cadência do [forceRefresh] contra rajadas de taps.
     */
    private val refreshGate = ForceRefreshGate { nowMs() }

    private val _refreshing = MutableStateFlow(false)

    /**
     * `true` enquanto um `forceRefresh` accionado por este VM está em curso.
     */
    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()

    /**
     * Chave da mensagem não bloqueante mostrada após um `forceRefresh` do utilizador.
     * `null` = nenhuma.
     */
    private val _refreshMessage = MutableStateFlow<String?>(null)
    val refreshMessage: StateFlow<String?> = _refreshMessage.asStateFlow()

    /** Snapshot mais recente da corrida ao vivo. */
    val snapshot: StateFlow<RaceSnapshot?> = telemetryRepository.snapshotFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Instante do último snapshot aplicado. `null` = aguardando o primeiro update.
     */
    val lastSnapshotAt: StateFlow<Long?> = telemetryRepository.lastSnapshotAtFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Estado da ligação ao fluxo ao vivo.
     */
    val connected: StateFlow<ConnectionState> = telemetryRepository.connectionFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ConnectionState.DISCONNECTED)

    /**
     * Pilotos favoritos.
     */
    val favoritePilots: StateFlow<List<FavoritePilotEntity>> = favoritesRepository.favoritePilots

    /** Dispensa a mensagem de refresh. */
    fun clearRefreshMessage() {
        _refreshMessage.value = null
    }

    /**
     * Alterna o favorito do piloto.
     */
    fun togglePilotFavorite(name: String, transponder: String? = null) {
        viewModelScope.launch { favoritesRepository.togglePilotFavorite(name, transponder) }
    }

    /** Indica se o piloto está nos favoritos. */
    fun isPilotFavorite(name: String, transponder: String?): Boolean =
        favoritesRepository.isPilotFavorite(name, transponder)

    /**
     * Pede um re-sync ao repositório e publica o resultado em [refreshMessage].
     * Ignorado se já houver um refresh em curso ou se a trava o recusar.
     */
    fun forceRefresh() {
        // Checked before the gate, so taps during a running refresh never reach tryAcquire.
        if (_refreshing.value) return // já há um refresh em curso
        if (!refreshGate.tryAcquire()) return
        viewModelScope.launch {
            // Taken before requestRefresh, so only outcomes stamped at or after the request count.
            // An outcome left over from an earlier refresh fails the filter below.
            val started = nowMs()
            _refreshing.value = true
            // Clears the previous result so it isn't shown while the new refresh runs.
            _refreshMessage.value = null
            // FAILED is the default, so a refused request or a timeout needs no branch of its own.
            var result = RefreshResult.FAILED
            var failure: Throwable? = null
            try {
                // Pedido aceite → espera, com tecto, o primeiro resultado posterior ao pedido.
                if (telemetryRepository.requestRefresh()) {
                    // Times out after 8 000 ms. TimeoutCancellationException is caught before the
                    // generic Throwable, so a timeout leaves FAILED and is not rethrown.
                    result = withTimeout(FORCE_REFRESH_TIMEOUT_MS) {
                        telemetryRepository.refreshOutcomes.first { it.atMs >= started }.result
                    }
                }
            } catch (e: TimeoutCancellationException) {
                // Sem resposta a tempo: mantém-se `FAILED`.
            } catch (t: Throwable) {
                // Held back so the message and the refreshing flag are still set before it
                // propagates.
                failure = t
            }
            // Pedido recusado ou sem resultado deixa `FAILED`.
            _refreshMessage.value = when (result) {
                RefreshResult.UPDATED -> "aovivo.refresh_actualizado"
                RefreshResult.ALREADY_FRESH -> "aovivo.refresh_ja_actualizado"
                RefreshResult.FAILED -> "aovivo.refresh_falhou"
            }
            // Mantém o botão ocupado pelo menos FORCE_REFRESH_MIN_INTERVAL_MS.
            val remaining = FORCE_REFRESH_MIN_INTERVAL_MS - (nowMs() - started)
            // Example: a result after 1 200 ms waits another 3 800 ms. A timeout at 8 000 ms makes
            // this negative, so there is no extra wait.
            if (remaining > 0) delay(remaining)
            _refreshing.value = false
            failure?.let { throw it } // erro ou cancelamento propaga depois de repor o estado
        }
    }
}
