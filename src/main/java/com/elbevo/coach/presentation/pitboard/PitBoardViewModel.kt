package com.elbevo.coach.presentation.pitboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.elbevo.coach.data.local.AppSettings
import com.elbevo.coach.data.local.FollowedPilot
import com.elbevo.coach.data.local.SettingsRepository
import com.elbevo.coach.data.repository.ConnectionState
import com.elbevo.coach.data.repository.LiveTelemetryRepository
import com.elbevo.coach.data.repository.SuggestionRepository
import com.elbevo.coach.domain.model.CoachAnalysis
import com.elbevo.coach.domain.model.CompetitorTelemetry
import com.elbevo.coach.domain.model.RaceSnapshot
import com.elbevo.coach.engine.FollowMode
import com.elbevo.coach.engine.LiveAlertType
import com.elbevo.coach.engine.followKey
import com.elbevo.coach.i18n.TextosDeFora
import com.elbevo.coach.presentation.follow.asFollowedPilot
import com.elbevo.coach.presentation.follow.matches
import com.elbevo.coach.presentation.follow.reconcile
import com.elbevo.coach.presentation.follow.toggle

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class PitBoardViewModel @Inject constructor(
    private val telemetryRepository: LiveTelemetryRepository,
    private val settingsRepository: SettingsRepository,
    private val suggestionRepository: SuggestionRepository,
    // Textos usados fora do Composable; por omissão, lidos das definições locais.
    private val textosDeFora: TextosDeFora = TextosDeFora(SettingsRepository()),
) : ViewModel() {

    /**
     * Upstream collection stays active for 5 s after the last subscriber leaves, so a brief gap
     * such as a configuration change does not restart it. The same policy applies to every flow
     * below.
     */
    val analysis: StateFlow<CoachAnalysis?> = telemetryRepository.analysisFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
    val connected: StateFlow<ConnectionState> = telemetryRepository.connectionFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ConnectionState.DISCONNECTED)
    val remainingTime: StateFlow<String> = telemetryRepository.remainingTimeFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "00:00")
    val snapshot: StateFlow<RaceSnapshot?> = telemetryRepository.snapshotFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Estado de seguimento derivado das definições: o [FollowMode], as chaves seguidas
     * e os registos de [AppSettings.followedPilots].
     */
    val follow: StateFlow<FollowUi> = settingsRepository.settings
        .map { FollowUi(it.followMode, it.followedKeys, it.followedPilots) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), FollowUi())

    /** Modos de alerta ao vivo activos, lidos das definições. */
    val liveAlerts: StateFlow<Set<LiveAlertType>> = settingsRepository.settings
        .map { it.liveAlerts }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), LiveAlertType.DEFAULTS)

    /** Se o pit lê as instruções e avisos em voz alta. */
    val ttsEnabled: StateFlow<Boolean> = settingsRepository.settings
        .map { it.ttsEnabled }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)

    /** Estado do envio de sugestões. */
    private val _suggestion = MutableStateFlow<SuggestionState>(SuggestionState.Idle)
    val suggestion: StateFlow<SuggestionState> = _suggestion

    init {
        // De cada vez que chega um snapshot, os registos seguidos são reconciliados
        // contra a grelha ao vivo; só se reescreve a lista quando algo realmente mudou.
        viewModelScope.launch {
            // Settings are re-read on each snapshot. An empty grid or an empty followed list skips
            // the write entirely.
            telemetryRepository.snapshotFlow.collect { snap ->
                if (snap.competitors.isEmpty()) return@collect
                val seguidos = settingsRepository.currentSettings().followedPilots
                if (seguidos.isEmpty()) return@collect
                val actualizado = seguidos.reconcile(snap.competitors)
                // Writing only when the reconciled set differs avoids a settings write, and a
                // fresh settings emission, on every snapshot.
                if (actualizado != seguidos) settingsRepository.setFollowedPilots(actualizado)
            }
        }
    }

    /** Liga/desliga um modo de alerta ao vivo e persiste a escolha. */
    fun setAlert(type: LiveAlertType, on: Boolean) {
        viewModelScope.launch {
            val settings = settingsRepository.currentSettings()
            // Set plus and minus make this idempotent. Adding an existing type or removing an
            // absent one leaves the set as it was.
            val next = if (on) settings.liveAlerts + type else settings.liveAlerts - type
            settingsRepository.setLiveAlerts(next)
        }
    }

    /** Liga/desliga a leitura em voz alta das instruções do Coach. */
    fun toggleTts() {
        viewModelScope.launch {
            val settings = settingsRepository.currentSettings()
            settingsRepository.setTtsEnabled(!settings.ttsEnabled)
        }
    }

    /**
     * Envia a sugestão, acompanhada do contexto da sessão actual ("evento · sessão")
     * quando há snapshot.
     */
    fun sendSuggestion(text: String) {
        // Blank text returns before any state change, so the suggestion state is left as it was.
        if (text.isBlank()) return
        viewModelScope.launch {
            _suggestion.value = SuggestionState.Sending
            val snap = snapshot.value
            // This gives, for example, "Event · Session". With no snapshot or header, the context
            // is the empty string.
            val context = snap?.header?.let { "${it.eventName} · ${it.sessionName}" }.orEmpty()
            // runCatching converte qualquer erro do envio num estado de falha, não num crash.
            _suggestion.value = runCatching { suggestionRepository.send(text, context) }
                .fold(
                    onSuccess = { SuggestionState.Sent },
                    onFailure = { SuggestionState.Failed(textosDeFora("pitboard.nao_foi_possivel_enviar_agora")) },
                )
        }
    }

    /**
     * Master switch do follow. Desligar passa a [FollowMode.OFF] sem tocar na lista;
     * ligar escolhe [FollowMode.ALL] quando não há chaves seguidas, senão
     * [FollowMode.SELECTED].
     */
    fun setFollowEnabled(enabled: Boolean) {
        viewModelScope.launch {
            val settings = settingsRepository.currentSettings()
            val nextMode = when {
                !enabled -> FollowMode.OFF
                // This checks followedKeys, not followedPilots. A user with records but no keys is
                // switched to ALL.
                settings.followedKeys.isEmpty() -> FollowMode.ALL
                else -> FollowMode.SELECTED
            }
            settingsRepository.setFollowMode(nextMode)
        }
    }

    /**
     * Registos actualmente seguidos. Da fonte canónica [AppSettings.followedPilots]
     * quando presente; senão, derivados das chaves seguidas, resolvidas contra o
     * snapshot, com um registo mínimo para as chaves que não estão na grelha.
     */
    private fun registosDe(settings: AppSettings): Set<FollowedPilot> =
        settings.followedPilots.ifEmpty {
            // This is used only when followedPilots is empty. Each key becomes the matching grid
            // record, or a minimal record holding just that key when it is not on the grid.
            settings.followedKeys.map { s ->
                snapshot.value?.competitors
                    ?.firstOrNull { it.followKey() == s }
                    ?.asFollowedPilot()
                    ?: FollowedPilot(s, keys = setOf(s))
            }.toSet()
        }

    /** Muda o modo de seguimento; a lista de seguidos fica intacta. */
    fun setFollowMode(mode: FollowMode) {
        viewModelScope.launch { settingsRepository.setFollowMode(mode) }
    }

    /**
     * Único gesto do tile: alterna o seguimento do piloto.
     *
     * -  Em [FollowMode.OFF] o piloto junta-se à lista e o modo passa a [FollowMode.SELECTED].
     * -  Em [FollowMode.ALL] materializa-se a lista que "Todos" mostra (os registos, ou toda
     *    a grelha) sem o piloto, e o modo passa a [FollowMode.SELECTED].
     * -  Em [FollowMode.SELECTED] o piloto entra ou sai da lista.
     */
    fun toggleFollow(c: CompetitorTelemetry) {
        viewModelScope.launch {
            val settings = settingsRepository.currentSettings()
            val target = c.asFollowedPilot()
            when (settings.followMode) {
                FollowMode.OFF -> {
                    // Liga o seguimento com o alvo já seguido.
                    settingsRepository.setFollowedPilots(registosDe(settings) + target)
                    // The list is written before the mode, so the switch to SELECTED always lands
                    // on a list that already contains the target.
                    settingsRepository.setFollowMode(FollowMode.SELECTED)
                }
                FollowMode.ALL -> {
                    // Materializa a lista que "Todos" mostra (todo o grid) e desmarca o alvo.
                    val base = registosDe(settings).ifEmpty { snapshot.value?.competitors.orEmpty().map { it.asFollowedPilot() }.toSet() }
                    // Removal goes through matches(c) rather than equality with target, so a
                    // record that differs in fields but matches the competitor is still removed.
                    val proximo = base.filterNot { registo -> registo.matches(c) }.toSet()
                    settingsRepository.setFollowedPilots(proximo)
                    // The mode changes only after the materialised list is saved, so SELECTED
                    // never briefly applies to the old list.
                    settingsRepository.setFollowMode(FollowMode.SELECTED)
                }
                FollowMode.SELECTED ->
                    settingsRepository.setFollowedPilots(registosDe(settings).toggle(target))
            }
        }
    }
}
