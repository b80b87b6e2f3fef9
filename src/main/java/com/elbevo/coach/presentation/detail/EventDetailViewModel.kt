package com.elbevo.coach.presentation.detail

import androidx.lifecycle.viewModelScope
import com.elbevo.coach.data.local.FavoritePilotEntity
import com.elbevo.coach.data.local.SettingsRepository
import com.elbevo.coach.data.remote.EventMetadata
import com.elbevo.coach.data.remote.GroupArrangementPhase
import com.elbevo.coach.data.remote.Participant
import com.elbevo.coach.data.remote.RaceClass
import com.elbevo.coach.data.remote.RankingPhase
import com.elbevo.coach.data.remote.ReportPhase
import com.elbevo.coach.data.remote.ScheduleDay
import com.elbevo.coach.data.repository.EventRepository
import com.elbevo.coach.data.repository.FavoritesRepository
import com.elbevo.coach.i18n.TextosDeFora
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import androidx.lifecycle.ViewModel

@HiltViewModel
class EventDetailViewModel @Inject constructor(
    private val repository: EventRepository,
    private val favoritesRepository: FavoritesRepository,
    private val textosDeFora: TextosDeFora = TextosDeFora(SettingsRepository())
) : ViewModel() {

    /**
     * verSeparador receives these values. Any other index makes carregarSeparador return null.
     */
    private companion object {
        // Índices dos separadores de conteúdo.
        const val SEP_RESULTADOS = 0
        const val SEP_GRELHAS = 1
        const val SEP_CLASSIFICACAO = 2
        const val SEP_HORARIOS = 3
        const val SEP_INSCRITOS = 4
    }

    // Separador visível. Todas as classes usam os mesmos separadores, portanto
    // basta lembrá-lo: ao mudar de classe, carrega-se o mesmo separador.
    private var separador = SEP_RESULTADOS

    // Pilotos favoritos.
    val favoritePilots: StateFlow<List<FavoritePilotEntity>> = favoritesRepository.favoritePilots

    private val _uiState = MutableStateFlow<EventDetailUiState>(EventDetailUiState.Loading)
    val uiState: StateFlow<EventDetailUiState> = _uiState.asStateFlow()

    private val _selectedClass = MutableStateFlow<RaceClass?>(null)
    val selectedClass: StateFlow<RaceClass?> = _selectedClass.asStateFlow()

    private val _participants = MutableStateFlow<ParticipantsState>(ParticipantsState.Idle)
    val participants: StateFlow<ParticipantsState> = _participants.asStateFlow()

    private val _hierarchy = MutableStateFlow<HierarchyState>(HierarchyState.Idle)
    val hierarchy: StateFlow<HierarchyState> = _hierarchy.asStateFlow()

    private val _groups = MutableStateFlow<GroupArrangementState>(GroupArrangementState.Idle)
    val groups: StateFlow<GroupArrangementState> = _groups.asStateFlow()

    private val _rankings = MutableStateFlow<RankingState>(RankingState.Idle)
    val rankings: StateFlow<RankingState> = _rankings.asStateFlow()

    private val _schedules = MutableStateFlow<ScheduleState>(ScheduleState.Idle)
    val schedules: StateFlow<ScheduleState> = _schedules.asStateFlow()

    private val _metadata = MutableStateFlow<EventMetadata?>(null)
    /** Dados auxiliares do evento. Chegam em paralelo e independentes da lista de classes. */
    val metadata: StateFlow<EventMetadata?> = _metadata.asStateFlow()

    /**
     * This stays empty until loadEvent is called. sincronizar only reloads the event when it is
     * not blank.
     */
    var eventId: String = ""
        private set

    // Caches por classe (chave: sectionId), um por tipo de dados.
    private val hierarchyCache = mutableMapOf<String, List<ReportPhase>>()
    private val groupCache = mutableMapOf<String, List<GroupArrangementPhase>>()
    private val rankingCache = mutableMapOf<String, List<RankingPhase>>()
    private val scheduleCache = mutableMapOf<String, List<ScheduleDay>>()
    private val participantsCache = mutableMapOf<String, List<Participant>>()

    // Chamadas em curso, por "tipo:sectionId": re-entrar num separador enquanto
    // a chamada corre não lança a mesma chamada duas vezes.
    private val emCurso = mutableMapOf<String, Job>()

    private val _aSincronizar = MutableStateFlow(false)
    /** Verdadeiro enquanto decorre uma sincronização. */
    val aSincronizar: StateFlow<Boolean> = _aSincronizar.asStateFlow()

    // Piloto favorito
    fun togglePilotFavorite(name: String, transponder: String? = null, club: String = "") {
        viewModelScope.launch { favoritesRepository.togglePilotFavorite(name, transponder, club) }
    }

    fun isPilotFavorite(name: String, transponder: String?): Boolean =
        favoritesRepository.isPilotFavorite(name, transponder)

    fun loadEvent(eventId: String) {
        this.eventId = eventId
        viewModelScope.launch {
            _uiState.value = EventDetailUiState.Loading

            // Classes e metadados em paralelo; uma falha em qualquer um dá null
            val classesDeferred = async {
                try { repository.getEventReports(eventId) } catch (_: Exception) { null }
            }
            val metadataDeferred = async {
                try { repository.getEventMetadata(eventId) } catch (_: Exception) { null }
            }

            val result = classesDeferred.await()
            // Metadata is published before the Success state. A failure leaves it null and does
            // not affect the class list.
            _metadata.value = metadataDeferred.await()

            if (result != null) {
                _uiState.value = EventDetailUiState.Success(result.classes)
                if (result.classes.isNotEmpty()) {
                    // Selecting the first class loads whichever tab is remembered.
                    selectClass(result.classes.first())
                }
            } else {
                _uiState.value = EventDetailUiState.Error(textosDeFora("detalhe.erro_carregar_evento"))
            }
        }
    }

    fun selectClass(raceClass: RaceClass) {
        // This is set before the resets and the load. Calls still running for the previous class
        // then see a different sectionId and leave the states alone.
        _selectedClass.value = raceClass

        // Reseta todas as secções antes de carregar a nova classe
        _participants.value = ParticipantsState.Idle
        // Other tabs go back to Idle so they never show the previous class's data.
        _hierarchy.value = HierarchyState.Idle
        _groups.value = GroupArrangementState.Idle
        _rankings.value = RankingState.Idle
        _schedules.value = ScheduleState.Idle

        // Carrega o separador lembrado. Se já estiver no cache, aparece de imediato.
        carregarSeparador()
    }

    /** Muda o separador visível e carrega-o. */
    fun verSeparador(indice: Int) {
        // The index is not checked. A value outside the separator constants loads nothing.
        separador = indice
        carregarSeparador()
    }

    /**
     * Carrega o separador visível, se a classe escolhida ainda não o tiver.
     *
     * Devolve o job quando vai haver uma chamada ao repositório — o "sincronizar" espera
     * por ele. Com dados do cache em memória, sem classe escolhida ou com um separador
     * desconhecido devolve null.
     */
    private fun carregarSeparador(silencioso: Boolean = false): Job? {
        // With no class selected, or a class without a sectionId, nothing is loaded.
        val raceClass = _selectedClass.value ?: return null
        val sectionId = raceClass.sectionId ?: return null

        return when (separador) {
            SEP_RESULTADOS -> carregar(
                "resultados", sectionId, hierarchyCache,
                manterAVista = silencioso && _hierarchy.value is HierarchyState.Success,
                buscar = { repository.getReportHierarchy(eventId, sectionId) },
                aCarregar = { _hierarchy.value = HierarchyState.Loading },
                pronto = { _hierarchy.value = HierarchyState.Success(it) },
                falhou = { _hierarchy.value = HierarchyState.Error(it ?: textosDeFora("detalhe.erro_carregar_reports")) }
            )
            SEP_GRELHAS -> carregar(
                "grelhas", sectionId, groupCache,
                manterAVista = silencioso && _groups.value is GroupArrangementState.Success,
                buscar = { repository.getGroupArrangements(eventId, sectionId) },
                aCarregar = { _groups.value = GroupArrangementState.Loading },
                pronto = { _groups.value = GroupArrangementState.Success(it) },
                falhou = { _groups.value = GroupArrangementState.Error(it ?: textosDeFora("detalhe.erro_carregar_grelhas")) }
            )
            SEP_CLASSIFICACAO -> carregar(
                "classificacao", sectionId, rankingCache,
                manterAVista = silencioso && _rankings.value is RankingState.Success,
                buscar = { repository.getRankings(eventId, sectionId) },
                aCarregar = { _rankings.value = RankingState.Loading },
                pronto = { _rankings.value = RankingState.Success(it) },
                falhou = { _rankings.value = RankingState.Error(it ?: textosDeFora("detalhe.erro_carregar_classificacao")) }
            )
            SEP_HORARIOS -> carregar(
                "horarios", sectionId, scheduleCache,
                manterAVista = silencioso && _schedules.value is ScheduleState.Success,
                buscar = { repository.getSchedules(eventId, sectionId) },
                aCarregar = { _schedules.value = ScheduleState.Loading },
                pronto = { _schedules.value = ScheduleState.Success(it) },
                falhou = { _schedules.value = ScheduleState.Error(it ?: textosDeFora("detalhe.erro_carregar_horarios")) }
            )
            SEP_INSCRITOS -> carregar(
                "inscritos", sectionId, participantsCache,
                manterAVista = silencioso && _participants.value is ParticipantsState.Success,
                buscar = { repository.getParticipants(eventId, sectionId) },
                aCarregar = { _participants.value = ParticipantsState.Loading },
                pronto = { _participants.value = ParticipantsState.Success(it) },
                falhou = { _participants.value = ParticipantsState.Error(it ?: textosDeFora("detalhe.erro")) }
            )
            else -> null
        }
    }

    /**
     * Carrega um separador: primeiro o cache em memória, senão o repositório.
     *
     * Devolve o job quando a chamada arrancou (ou corre já) — que é o que o
     * "sincronizar" espera. Devolve null se a resposta veio do cache.
     *
     * [manterAVista] deixa os dados atuais à vista em vez do estado de carregamento.
     *
     * A chamada corre na coroutine do ViewModel: sobrevive às mudanças de separador
     * e acaba a escrever no cache de memória.
     */
    private fun <T> carregar(
        tipo: String,
        sectionId: String,
        cache: MutableMap<String, T>,
        manterAVista: Boolean,
        buscar: suspend () -> T,
        aCarregar: () -> Unit,
        pronto: (T) -> Unit,
        falhou: (String?) -> Unit,
    ): Job? {
        // A cache hit returns null, so there is nothing to join. sincronizar empties the caches
        // first, which makes it reach the repository.
        cache[sectionId]?.let {
            pronto(it)
            return null
        }
        // The type and section together form the key. For example, "grelhas:S1" and "horarios:S1"
        // can run at the same time.
        val chave = "$tipo:$sectionId"
        if (!manterAVista) aCarregar()
        // A job that already finished is never stored, because its finally block has already
        // removed the key. If a job for the same type and class is already running, it is returned
        // instead of starting a second call. The loading state is still shown, unless manterAVista
        // is set.
        return emCurso[chave] ?: viewModelScope.launch {
            try {
                val dados = buscar()
                // The result is cached even when the class has changed, so going back to that
                // class shows it immediately.
                cache[sectionId] = dados
                // O utilizador pode ter mudado de classe entretanto:
                // só aplica se esta é ainda a classe escolhida.
                if (_selectedClass.value?.sectionId == sectionId) pronto(dados)
            } catch (e: CancellationException) {
                // Cancellation must propagate. Without this, the Exception branch would swallow it
                // and show an error for a call that was only cancelled.
                throw e
            } catch (e: Exception) {
                // Failures are not cached, so the next visit to this tab tries the repository
                // again. Errors for a class that is no longer selected are dropped.
                if (_selectedClass.value?.sectionId == sectionId) falhou(e.message)
            } finally {
                // The key is freed on success, failure or cancellation, so a later visit can start
                // a new call.
                emCurso.remove(chave)
            }
        }.also { if (it.isActive) emCurso[chave] = it }
    }

    /** Tentar de novo: o mesmo que sincronizar. */
    fun recarregar() = sincronizar()

    /**
     * Busca dados novos: esvazia os caches da classe escolhida e pede metadados e
     * separador visível em paralelo. Sem classes carregadas, carrega o evento de novo.
     */
    fun sincronizar() {
        // Ignora pedidos enquanto uma sincronização corre.
        if (_aSincronizar.value) return

        val atual = _selectedClass.value
        // Without a successful class list, the whole event is loaded again instead.
        if (atual != null && _uiState.value is EventDetailUiState.Success) {
            // Only the selected class is cleared. Other classes keep their cached data until they
            // are synced while selected.
            hierarchyCache.remove(atual.sectionId)
            groupCache.remove(atual.sectionId)
            rankingCache.remove(atual.sectionId)
            scheduleCache.remove(atual.sectionId)
            participantsCache.remove(atual.sectionId)

            viewModelScope.launch {
                _aSincronizar.value = true
                try {
                    // Metadados em paralelo com o separador visível; uma falha é ignorada.
                    val deMetadados = launch {
                        // If the metadata request fails, the metadata already shown stays in
                        // place.
                        runCatching { repository.getEventMetadata(eventId) }
                            .getOrNull()?.let { _metadata.value = it }
                    }
                    // The sync waits for the tab's call, or for a call already running for the
                    // same key. A null result (a cache hit or an unknown tab) means there is
                    // nothing to wait for.
                    carregarSeparador(silencioso = true)?.join()
                    deMetadados.join()
                } finally {
                    // The flag is cleared even if the coroutine is cancelled, so later syncs are
                    // not blocked.
                    _aSincronizar.value = false
                }
            }
            return
        }

        // Ainda não há classes para mostrar: carrega o evento de novo.
        if (eventId.isNotBlank()) loadEvent(eventId)
    }
}
