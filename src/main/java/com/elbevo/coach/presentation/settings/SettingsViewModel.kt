package com.elbevo.coach.presentation.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elbevo.coach.account.AccountRepository
import com.elbevo.coach.auth.AuthRepository
import com.elbevo.coach.auth.Session
import com.elbevo.coach.data.local.AppLanguage
import com.elbevo.coach.data.local.AppSettings
import com.elbevo.coach.data.local.FavoritePilotEntity
import com.elbevo.coach.data.local.FollowedPilot
import com.elbevo.coach.data.local.SettingsRepository
import com.elbevo.coach.data.repository.AppConfigRepository
import com.elbevo.coach.data.repository.ConnectionState
import com.elbevo.coach.data.repository.FavoritesRepository
import com.elbevo.coach.data.repository.LiveTelemetryRepository
import com.elbevo.coach.domain.model.RaceSnapshot
import com.elbevo.coach.engine.FollowMode
import com.elbevo.coach.engine.RaceAudioEngine
import com.elbevo.coach.engine.SaidaDeAudio
import com.elbevo.coach.engine.TtsState
import com.elbevo.coach.engine.decorridoDaProvaSec
import com.elbevo.coach.i18n.TextosDeFora
import com.elbevo.coach.presentation.pitboard.PitBoardMode
import com.elbevo.coach.presentation.theme.ThemeMode
import com.elbevo.coach.session.ConfiguracaoDaEquipa
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Estado e acções das definições e da conta.
 */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val repository: SettingsRepository,
    private val authRepository: AuthRepository,
    private val accountRepository: AccountRepository,
    private val favoritesRepository: FavoritesRepository,
    private val appConfigRepository: AppConfigRepository,
    private val audioEngine: RaceAudioEngine,
    /** Configuração da equipa: diz se esta sessão é do Dono. */
    private val configuracaoDaEquipa: ConfiguracaoDaEquipa,
    /** Telemetria ao vivo — fonte do decorrido da manga e do estado da ligação, para a barra da voz. */
    private val telemetria: LiveTelemetryRepository,
    /** Textos traduzidos, lidos por chave. */
    private val textosDeFora: TextosDeFora = TextosDeFora(SettingsRepository()),
) : ViewModel() {

    init {
        // Guarda a validade da app vinda da configuração remota; uma falha é ignorada.
        viewModelScope.launch {
            // Any failure, including an exception, leaves the stored validity untouched.
            runCatching { appConfigRepository.validity() }.getOrNull()?.let { validity ->
                repository.setAppValidity(validity.validUntil, validity.message)
            }
        }
    }

    /** Todas as opções (tema, língua, TTS, alertas, Pit Board, rival). */
    val settings: StateFlow<AppSettings> = repository.settings
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppSettings())

    val session: StateFlow<Session?> = authRepository.session
    val favoritePilots: StateFlow<List<FavoritePilotEntity>> = favoritesRepository.favoritePilots

    private val _account = MutableStateFlow(AccountUiState())
    val account: StateFlow<AccountUiState> = _account.asStateFlow()

    /** Estado da última sincronização da cloud (null = nunca). */
    private val _syncState = MutableStateFlow<String?>(null)
    val syncState: StateFlow<String?> = _syncState.asStateFlow()

    /** Estado do motor TTS e a saída de áudio actual. */
    val ttsState: StateFlow<TtsState> = audioEngine.state
    val saidaDeAudio: StateFlow<SaidaDeAudio> = audioEngine.saida

    /** Se ESTA sessão é do Dono. */
    val souDono: StateFlow<Boolean> = configuracaoDaEquipa.souDono

    /**
     * A barra da voz: medida ao vivo com a manga a correr há mais de 60 s, senão a
     * última manga guardada, senão vazia sem histórico.
     */
    val barraDaVoz: StateFlow<BarraDaVoz> = combine(
        telemetria.snapshotFlow
            .map<RaceSnapshot?, RaceSnapshot?> { it }
            .onStart { emitEmptySnapshot() },
        telemetria.connectionFlow
            .onStart { emitDisconnected() },
        settings,
    ) { snapshot, state, s ->
        val decorrido = snapshot?.decorridoDaProvaSec()
        // The live measurement needs all four conditions at once: a snapshot, a connection that is
        // not DISCONNECTED, a running heat, and more than 60 s elapsed. A null elapsed time counts
        // as 0, so it never qualifies. The onStart seeds above let combine emit before telemetry
        // arrives, so the saved or empty bar shows straight away.
        if (snapshot != null &&
            state != ConnectionState.DISCONNECTED &&
            snapshot.header.isRunning &&
            (decorrido ?: 0) > 60
        ) {
            // The engine figures are read only when a snapshot, connection or settings value
            // emits, not when the engine itself changes. For example, 30 s spoken over 120 s
            // elapsed gives 25 %, and an elapsed time of 0 or null gives null.
            BarraDaVoz(
                pedidoPct = percentagem(audioEngine.pedidoSec(), decorrido),
                porDizer = audioEngine.deitadasForaPorIdade(),
                atrasoSec = audioEngine.atrasoDaFilaSec(),
                origem = OrigemDaMedicao.AO_VIVO,
            )
        } else if (s.ultimaMangaPedidoPct > 0) {
            // A saved percentage of 0 is treated the same as having no last heat, so it falls
            // through to SEM_HISTORICO.
            BarraDaVoz(
                pedidoPct = s.ultimaMangaPedidoPct,
                porDizer = s.ultimaMangaPorDizer,
                nomeDaManga = s.ultimaMangaNome,
                origem = OrigemDaMedicao.ULTIMA_MANGA,
            )
        } else {
            BarraDaVoz(origem = OrigemDaMedicao.SEM_HISTORICO)
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, BarraDaVoz())

    init {
        // Runs after every state above exists: the sync writes syncState at once.
        viewModelScope.launch { restoreSessionAndSync() }
    }

    /** Envia as definições actuais para a cloud. */
    private fun pushCloud() {
        viewModelScope.launch {
            // This sends whatever settings.value holds when the coroutine runs.
            favoritesRepository.pushSettingsToCloud(settings.value)
        }
    }

    fun setThemeMode(mode: ThemeMode) = viewModelScope.launch {
        // The setting is written before pushCloud is started in the same coroutine.
        repository.setThemeMode(mode); pushCloud()
    }

    fun setLanguage(lang: AppLanguage) = viewModelScope.launch {
        repository.setLanguage(lang); pushCloud()
    }

    fun setTtsEnabled(on: Boolean) = viewModelScope.launch {
        repository.setTtsEnabled(on); pushCloud()
    }

    fun setTtsRate(rate: Float) = viewModelScope.launch {
        repository.setTtsRate(rate); pushCloud()
    }

    /**
     * Liga-desliga uma linha da voz. Linhas fixas não mudam. Ao desligar, silencia primeiro o
     * motor, cortando a fala se era essa a linha a falar; depois grava a preferência.
     */
    fun alternarLinhaDaVoz(linha: LinhaDaVoz, ligada: Boolean) = viewModelScope.launch {
        // Fixed lines return before any write, so nothing is pushed.
        if (linha.fixa) return@launch
        if (ligada) {
            repository.setLinhaDaVozLigada(linha, true)
        } else {
            // The engine is silenced before the preference is saved. Speech is cut mid-phrase only
            // when the line being switched off is the one currently speaking.
            audioEngine.silenciar(cortarJaAFalar = linha == audioEngine.linhaAtiva())
            repository.setLinhaDaVozLigada(linha, false)
        }
        // This push runs in both branches, after the preference has been saved.
        pushCloud()
    }

    /** Define o modo das passagens e grava-o. */
    fun setModoDasPassagens(modo: FollowMode) = viewModelScope.launch {
        repository.setFollowMode(modo)
        pushCloud()
    }

    /** Pede à configuração da equipa que reveja quem manda na voz. */
    fun reverQuemMandaNaVoz() = viewModelScope.launch {
        configuracaoDaEquipa.revermosQuemManda()
    }

    fun setAnnounceLapTime(on: Boolean) = viewModelScope.launch {
        repository.setAnnounceLapTime(on); pushCloud()
    }

    fun setAnnounceFrontCar(on: Boolean) = viewModelScope.launch {
        repository.setAnnounceFrontCar(on); pushCloud()
    }

    fun setAnnounceBackCar(on: Boolean) = viewModelScope.launch {
        repository.setAnnounceBackCar(on); pushCloud()
    }

    fun setAnnounceOvertakes(on: Boolean) = viewModelScope.launch {
        repository.setAnnounceOvertakes(on); pushCloud()
    }

    fun setThreatAlerts(on: Boolean) = viewModelScope.launch {
        repository.setThreatAlerts(on); pushCloud()
    }

    fun setThreatGapSec(sec: Double) = viewModelScope.launch {
        repository.setThreatGapSec(sec); pushCloud()
    }

    fun setTargetGainAlerts(on: Boolean) = viewModelScope.launch {
        repository.setTargetGainAlerts(on); pushCloud()
    }

    fun setStablePaceAlerts(on: Boolean) = viewModelScope.launch {
        repository.setStablePaceAlerts(on); pushCloud()
    }

    fun setPitBoardMode(mode: PitBoardMode) = viewModelScope.launch {
        repository.setPitBoardMode(mode); pushCloud()
    }

    fun setRival(transponder: String?) = viewModelScope.launch {
        repository.setRival(transponder); pushCloud()
    }

    fun addFavoritePilot(name: String, transponder: String = "", club: String = "") {
        viewModelScope.launch {
            // A blank transponder is passed on as null. The club is passed as given, even when
            // blank.
            favoritesRepository.togglePilotFavorite(name, transponder.ifBlank { null }, club)
        }
    }

    fun removeFavoritePilot(id: String) {
        viewModelScope.launch {
            favoritesRepository.removePilotFavoriteById(id)
        }
    }

    /** Deixa de seguir um piloto. */
    fun removeFollowedPilot(pilot: FollowedPilot) {
        viewModelScope.launch {
            favoritesRepository.deixarDeSeguir(pilot)
        }
    }

    /** Sincroniza com o backend e envia as definições, mostrando o resultado em [syncState]. */
    fun syncCloud() {
        viewModelScope.launch {
            // The progress text shows first, then either success or the error. Settings are pushed
            // only after the backend sync returns without throwing, and an exception from either
            // call ends in the error text, whose message may be null.
            _syncState.value = textosDeFora("definicoes.a_sincronizar")
            try {
                favoritesRepository.syncWithBackend()
                favoritesRepository.pushSettingsToCloud(settings.value)
                _syncState.value = textosDeFora("definicoes.sincronizado_com_sucesso")
            } catch (e: Exception) {
                _syncState.value = textosDeFora("definicoes.erro_sincronizacao", e.message)
            }
        }
    }

    /** Refresca o estado da conta (entitlements). */
    fun refreshAccount() = viewModelScope.launch {
        // Without a session, status() is never called and the account state goes back to its
        // defaults.
        if (authRepository.session.value == null) {
            _account.value = AccountUiState()
            return@launch
        }
        // Loading starts with any previous error cleared. Success replaces the whole state with
        // the new entitlements.
        _account.update { it.copy(loading = true, error = null) }
        accountRepository.status()
            .onSuccess { entitlements ->
                _account.value = AccountUiState(entitlements = entitlements)
            }
            .onFailure { error ->
                _account.update {
                    // Preserva o último estado dos créditos e mostra o erro.
                    it.copy(
                        loading = false,
                        error = error.message ?: textosDeFora("definicoes.nao_foi_possivel_ler_conta"),
                    )
                }
            }
    }

    /** Troca o avatar da conta. */
    fun updateAvatar(avatarUrl: String?) = viewModelScope.launch {
        authRepository.updateAvatar(avatarUrl)
    }

    fun logout() = viewModelScope.launch {
        authRepository.logout()
        // The state is reset only after logout() returns, so the previous account's entitlements
        // stop showing.
        _account.value = AccountUiState()
    }

    /** The session is restored first; if restoreSession throws, syncCloud never runs. */
    private suspend fun restoreSessionAndSync() {
        authRepository.restoreSession()
        syncCloud()
    }

    /** Actualiza a saída de áudio. */
    fun actualizarSaidaDeAudio() {
        audioEngine.actualizarSaida()
    }

    /** Fala a frase de teste com a língua e a velocidade actuais. */
    fun testarVoz() {
        val s = settings.value
        // This enables the engine whatever ttsEnabled says, so the test phrase is heard even with
        // the voice switched off. The engine stays enabled afterwards. Rate and language are
        // applied before speaking so the phrase uses the current values.
        audioEngine.setEnabled(true)
        audioEngine.setRate(s.ttsRate)
        audioEngine.setLanguage(s.language)
        audioEngine.speak(textosDeFora("definicoes.frase_teste_voz"), s.language)
    }

    /**
     * Percentagem do tempo falado sobre o decorrido; `null` quando não há decorrido
     * para medir.
     */
    private fun percentagem(faladoSec: Double, decorridoSec: Int?): Int? =
        if (decorridoSec != null && decorridoSec > 0) (faladoSec / decorridoSec * 100).toInt() else null
}
