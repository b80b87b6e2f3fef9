/*
 * Holds the Events screen's selected section, sort, country filter, favourites, country list and
 * paging, and publishes each as a StateFlow. init reads the saved country ids and then calls
 * loadEvents. selectSection, toggleCountry, clearCountries and sincronizar also route through
 * loadEvents. It either streams local favourites, fetches page 0 of a section or runs a parallel
 * search over three sections, and loadMore appends further pages. Each list shown passes through
 * applySort over accumulatedEvents, so the order spans every loaded page, and each new load
 * cancels loadJob so only the latest request writes the state.
 */
package com.elbevo.coach.presentation.events

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elbevo.coach.data.local.FavoritePilotEntity
import com.elbevo.coach.data.local.SettingsRepository
import com.elbevo.coach.data.remote.CountryOption
import com.elbevo.coach.data.remote.EventCard
import com.elbevo.coach.data.repository.ConnectionState
import com.elbevo.coach.data.repository.EventRepository
import com.elbevo.coach.data.repository.FavoritesRepository
import com.elbevo.coach.data.repository.LiveTelemetryRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

/**
 * Hilt injects the repositories, and every coroutine runs in viewModelScope, so all of them stop
 * when the ViewModel is cleared.
 */
@HiltViewModel
class EventsViewModel @Inject constructor(
    private val repository: EventRepository,
    private val favoritesRepository: FavoritesRepository,
    private val settingsRepository: SettingsRepository,
    private val telemetryRepository: LiveTelemetryRepository
) : ViewModel() {

    /**
     * Shared only while collected, and kept for 5 seconds after the last collector leaves so a
     * brief UI restart does not resubscribe; reads DISCONNECTED until the first value.
     */
    val connectionFlow = telemetryRepository.connectionFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ConnectionState.DISCONNECTED)

    private val _uiState = MutableStateFlow<EventsUiState>(EventsUiState.Loading)
    val uiState: StateFlow<EventsUiState> = _uiState.asStateFlow()

    private val _selectedSection = MutableStateFlow(EventSection.FAVORITES)
    val selectedSection: StateFlow<EventSection> = _selectedSection.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _favoriteEventIds = MutableStateFlow<Set<String>>(emptySet())
    val favoriteEventIds: StateFlow<Set<String>> = _favoriteEventIds.asStateFlow()

    /**
     * Exposed straight from the repository instead of being mirrored into local state.
     */
    val favoritePilots: StateFlow<List<FavoritePilotEntity>> = favoritesRepository.favoritePilots

    private val _countries = MutableStateFlow<List<CountryOption>>(emptyList())
    val countries: StateFlow<List<CountryOption>> = _countries.asStateFlow()
    /**
     * Tracks the country load so that garantirPaises and sincronizar do not start a second one
     * while it is active.
     */
    private var paisesJob: Job? = null

    private val _selectedCountryIds = MutableStateFlow<Set<Int>>(emptySet())
    val selectedCountryIds: StateFlow<Set<Int>> = _selectedCountryIds.asStateFlow()

    // Quando uma procura não devolve resultados mas o termo encurtado sim,
    // guarda o termo original.
    private val _searchFallbackFrom = MutableStateFlow<String?>(null)
    val searchFallbackFrom: StateFlow<String?> = _searchFallbackFrom.asStateFlow()

    private val _sort = MutableStateFlow(EventSort.DATE_DESC)
    val sort: StateFlow<EventSort> = _sort.asStateFlow()

    /**
     * Zero-based index of the last loaded page; loadMore advances it before fetching and steps it
     * back on failure.
     */
    private var currentPage = 0
    /**
     * Total reported by the repository for the current listing, compared with
     * accumulatedEvents.size to compute hasMore.
     */
    private var totalRecords = 0
    /**
     * Trimmed non-blank search term or null; country changes and sincronizar reuse it, and the
     * favourites collector in init skips list updates while it is set.
     */
    private var currentQuery: String? = null
    /**
     * Each new load cancels it, so late results from an earlier request cannot overwrite newer
     * state.
     */
    private var loadJob: Job? = null
    // Acumulado para aplicar a ordenação sobre a lista completa (não só a página)
    private val accumulatedEvents = mutableListOf<EventCard>()

    // As três secções que uma procura percorre.
    private val searchableSections = listOf(EventSection.LIVE, EventSection.UPCOMING, EventSection.ARCHIVE)

    /**
     * The two coroutines run independently, and the second can finish before the first favourites
     * emission.
     */
    init {
        viewModelScope.launch {
            // favoriteEventIds follows every emission, but the visible list is replaced only while
            // Favourites is open without a search.
            favoritesRepository.favoriteEvents.collectLatest { favorites ->
                _favoriteEventIds.value = favorites.map { it.eventId }.toSet()
                // Atualiza a secção Favoritos sempre que a lista de favoritos muda
                if (_selectedSection.value == EventSection.FAVORITES && currentQuery == null) {
                    _uiState.value = EventsUiState.Success(
                        events  = applySort(favorites.map { it.toEventCard() }),
                        hasMore = false
                    )
                }
            }
        }
        viewModelScope.launch {
            // Waits for the first settings value so the saved filter applies to the first load;
            // ids that do not parse are dropped, e.g. "12","x" → {12}.
            val settings = settingsRepository.settings.first()
            _selectedCountryIds.value = settings.lastSelectedCountryIds
                .mapNotNull { it.toIntOrNull() }.toSet()
            loadEvents()
        }
    }

    /**
     * Any search fallback notice is cleared, and the non-favourite sections reload without a
     * query, which ends an active search.
     */
    fun selectSection(section: EventSection) {
        _selectedSection.value = section
        _searchFallbackFrom.value = null
        if (section == EventSection.FAVORITES) loadFavorites() else loadEvents()
    }

    /**
     * Replaces the current load with a collector on the local favourites flow, so the list keeps
     * updating until another load cancels loadJob; hasMore is false because favourites are not
     * paged.
     */
    private fun loadFavorites() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _uiState.value = EventsUiState.Loading
            favoritesRepository.favoriteEvents.collectLatest { favorites ->
                _uiState.value = EventsUiState.Success(
                    events = applySort(favorites.map { it.toEventCard() }),
                    hasMore = false
                )
            }
        }
    }

    /**
     * A null, empty or whitespace-only query counts as no search.
     */
    fun loadEvents(query: String? = null) {
        val cleanQuery = query?.trim()?.takeIf { it.isNotBlank() }
        if (cleanQuery == null) _searchFallbackFrom.value = null
        // Secção Favoritos sem pesquisa ativa — não faz chamada à API
        if (_selectedSection.value == EventSection.FAVORITES && cleanQuery == null) {
            loadFavorites()
            return
        }

        // Starts loading the country list if it is still empty, alongside the events request.
        garantirPaises()

        // Paging state is reset before launching, so a following loadMore cannot append to the
        // previous listing.
        loadJob?.cancel()
        currentPage  = 0
        currentQuery = cleanQuery
        accumulatedEvents.clear()
        loadJob = viewModelScope.launch {
            _uiState.value = EventsUiState.Loading
            try {
                // A search ignores both the section and the country filter and returns all its
                // results at once; otherwise only page 0 of the selected section, filtered by
                // country, is fetched.
                val (events, total) = if (cleanQuery != null) {
                    searchAllSections(cleanQuery)
                } else {
                    repository.getEvents(
                        section          = _selectedSection.value.key,
                        page             = 0,
                        query            = null,
                        countryIds       = _selectedCountryIds.value.toList()
                    )
                }
                totalRecords = total
                accumulatedEvents.addAll(events)
                // hasMore is always false for searches; for a plain listing with 20 of 57 records
                // loaded it is true.
                _uiState.value = EventsUiState.Success(
                    events  = applySort(accumulatedEvents),
                    hasMore = cleanQuery == null && accumulatedEvents.size < totalRecords
                )
                // Na secção Ao Vivo, preenche o que decorre agora em cada evento
                if (cleanQuery == null && _selectedSection.value == EventSection.LIVE) {
                    // Runs after Success is published, so the list appears first and the live
                    // labels are added later.
                    fillLiveNow(events)
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation by a newer load ends the coroutine instead of
                // showing Error.
                throw e
            } catch (e: Exception) {
                // Any other failure replaces the list with Error, and the fixed text is used when
                // the exception has no message.
                _uiState.value = EventsUiState.Error(e.message ?: "Erro desconhecido")
            }
        }
    }

    /**
     * Procura em Ao Vivo + Brevemente + Passados e devolve os resultados numa lista única.
     *
     * Se nenhum evento for encontrado, repete a procura uma vez com o termo sem os dois
     * últimos caracteres, desde que este fique com pelo menos 5 (ex: "CPR Parm" → "CPR Pa").
     */
    private suspend fun searchAllSections(query: String): Pair<List<EventCard>, Int> {
        val result = procurarNasSeccoes(query)
        if (result.isNotEmpty()) {
            _searchFallbackFrom.value = null
            // The total equals the number found, so a search never offers more pages.
            return result to result.size
        }
        // For example, "Monza" shortens to "Mon", which has only 3 characters, so there is no
        // retry.
        val shorterQuery = query.dropLast(2).takeIf { it.length >= 5 }
        val fallback = shorterQuery?.let { procurarNasSeccoes(it) } ?: emptyList()
        // Keeps the original term only when the shorter term found something, so the UI can show
        // which term was used.
        _searchFallbackFrom.value = query.takeIf { fallback.isNotEmpty() }
        return fallback to fallback.size
    }

    // Procura o termo em paralelo em Ao Vivo + Brevemente + Passados, sem filtro de países,
    // e junta os resultados sem eventos repetidos.
    private suspend fun procurarNasSeccoes(query: String): List<EventCard> = supervisorScope {
        // supervisorScope stops one failing section from cancelling the other two requests, and
        // each branch yields a Result.
        val resultados = searchableSections.map { section ->
            async {
                tentarRamo {
                    repository.getEvents(
                        section = section.key,
                        page = 0,
                        query = query,
                        countryIds = emptyList()
                    ).first
                }
            }
        }.awaitAll()
        // Só relança quando TODAS as secções falharam.
        if (resultados.isNotEmpty() && resultados.all { it.isFailure }) {
            // With at least one section succeeding, the failures are dropped silently; otherwise
            // the first section's error reaches loadEvents and becomes Error.
            throw resultados.first().exceptionOrNull() ?: IllegalStateException()
        }
        // distinctBy keeps the first occurrence, so a repeated event keeps its position from the
        // earliest section in LIVE, UPCOMING, ARCHIVE order.
        resultados.mapNotNull { it.getOrNull() }.flatten().distinctBy { it.eventId }
    }

    /**
     * Para a secção Ao Vivo, identifica em paralelo o que decorre agora em cada evento
     * (uma chamada por evento).
     * Falhas não interessam — o evento apenas fica sem destaque.
     */
    private suspend fun fillLiveNow(events: List<EventCard>) {
        // Remembered so that a section change during the requests can be detected afterwards.
        val section = _selectedSection.value
        // Each call catches its own errors, so one failed lookup does not cancel the others in
        // this coroutineScope.
        val nomes = coroutineScope {
            events.map { ev ->
                async {
                    val nome = try {
                        repository.peekLiveNow(ev.eventId)?.sessionName
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                    ev.eventId to nome
                }
            }.awaitAll()
                .mapNotNull { (id, nome) -> nome?.takeIf { it.isNotBlank() }?.let { id to it } }
                .toMap()
        }
        if (_selectedSection.value != section) return   // o utilizador mudou de secção entretanto
        val atual = _uiState.value
        if (atual is EventsUiState.Success) {
            // The map is merged into the existing one, with the new names winning, and if the
            // state is no longer Success the names are discarded.
            _uiState.value = atual.copy(liveNow = atual.liveNow + nomes)
        }
    }

    /**
     * It ignores calls while a page is loading or when the last state has no more pages, and it
     * advances the page counter before the request starts.
     */
    fun loadMore() {
        if (_isLoadingMore.value) return
        val current = _uiState.value
        if (current !is EventsUiState.Success || !current.hasMore) return
        currentPage++
        viewModelScope.launch {
            _isLoadingMore.value = true
            try {
                // Searches never set hasMore, so this path only pages plain section listings.
                val (newEvents, total) = repository.getEvents(
                    section          = _selectedSection.value.key,
                    page             = currentPage,
                    query            = currentQuery,
                    countryIds       = _selectedCountryIds.value.toList()
                )
                totalRecords = total
                accumulatedEvents.addAll(newEvents)
                _uiState.value = EventsUiState.Success(
                    events  = applySort(accumulatedEvents),
                    hasMore = accumulatedEvents.size < totalRecords
                )
            } catch (e: Exception) {
                // The page is stepped back so the next call retries the same page; no error is
                // shown.
                currentPage--
            } finally {
                // Always cleared, so a failed page does not block later calls.
                _isLoadingMore.value = false
            }
        }
    }

    fun toggleFavoriteEvent(event: EventCard) {
        // The favourites flows collected in init and loadFavorites pick up the change, so no
        // reload happens here.
        viewModelScope.launch { favoritesRepository.toggleEventFavorite(event) }
    }

    fun toggleCountry(countryId: Int) {
        val current = _selectedCountryIds.value.toMutableSet()
        // remove returns false when the id was absent, which turns this into a toggle.
        if (!current.remove(countryId)) current.add(countryId)
        _selectedCountryIds.value = current
        saveCountrySelection(current)
        // Reloads with the current search term; for a search, the country filter has no effect on
        // the results.
        loadEvents(currentQuery)
    }

    fun clearCountries() {
        _selectedCountryIds.value = emptySet()
        saveCountrySelection(emptySet())
        loadEvents(currentQuery)
    }

    private fun saveCountrySelection(countryIds: Set<Int>) {
        viewModelScope.launch {
            // Stored as strings, the reverse of the parse done in init.
            val ids = countryIds.map { it.toString() }.toSet()
            settingsRepository.setLastSelectedCountryIds(ids)
            // Envia também as definições atualizadas para a nuvem
            val updated = settingsRepository.settings.first().copy(lastSelectedCountryIds = ids)
            favoritesRepository.pushSettingsToCloud(updated)
        }
    }

    fun setSort(sort: EventSort) {
        // Re-sorts the list already shown without fetching, and later loads use the new order
        // through applySort.
        _sort.value = sort
        val current = _uiState.value
        if (current is EventsUiState.Success)
            _uiState.value = current.copy(events = applySort(current.events))
    }

    /** Garante que a lista de países está carregada, se ainda não houver uma carga em curso. */
    fun garantirPaises() {
        // isActive != true also holds when no job has started yet or the last one has finished.
        if (_countries.value.isEmpty() && paisesJob?.isActive != true) loadCountries()
    }

    /**
     * Sincronização iniciada pelo utilizador: recarrega os países (se não houver já uma
     * carga em curso) e repete a carga atual.
     */
    fun sincronizar() {
        // Unlike garantirPaises, this reloads the countries even when they are already loaded.
        if (paisesJob?.isActive != true) loadCountries()
        loadEvents(currentQuery)
    }

    private fun loadCountries() {
        paisesJob = viewModelScope.launch {
            // A failed load leaves the list empty, so the next garantirPaises call tries again.
            _countries.value = try {
                repository.getCountries()
            } catch (_: Exception) {
                emptyList()
            }
        }
    }

    /**
     * It returns a new stable-sorted list. A year or day that does not parse counts as 0, so under
     * DATE_DESC "2024" comes before an empty year, and the month order comes from
     * repository.monthIndex.
     */
    private fun applySort(events: List<EventCard>): List<EventCard> = when (_sort.value) {
        EventSort.DATE_DESC -> events.sortedWith(
            compareByDescending<EventCard> { it.yearFrom.toIntOrNull() ?: 0 }
                .thenByDescending { repository.monthIndex(it.monthFrom) }
                .thenByDescending { it.dayFrom.toIntOrNull() ?: 0 }
        )
        EventSort.DATE_ASC -> events.sortedWith(
            compareBy<EventCard> { it.yearFrom.toIntOrNull() ?: 0 }
                .thenBy { repository.monthIndex(it.monthFrom) }
                .thenBy { it.dayFrom.toIntOrNull() ?: 0 }
        )
        // Compared after lowercasing, so the order ignores case, and equal names keep their
        // current order.
        EventSort.NAME_ASC -> events.sortedBy { it.name.lowercase() }
    }
}
