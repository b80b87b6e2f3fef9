/*
 * Drives a paged list of organizer cards, with a country filter, a client-side sort and a detail
 * panel, all exposed as state flows. loadOrganizers restarts at page 0, and loadMore appends later
 * pages to one accumulated list, which is re-sorted before each publish. Both tag their requests
 * with loadGeneration, so results from a superseded search or filter are dropped. Changing
 * countries triggers a fresh load, while changing the sort only reorders what is already loaded.
 */
package com.elbevo.coach.presentation.organizers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elbevo.coach.data.remote.CountryOption
import com.elbevo.coach.data.remote.OrganizerCard
import com.elbevo.coach.data.repository.EventRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class OrganizersViewModel @Inject constructor(
    private val repository: EventRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow<OrganizersUiState>(OrganizersUiState.Loading)
    val uiState: StateFlow<OrganizersUiState> = _uiState.asStateFlow()

    private val _detailState = MutableStateFlow<OrganizerDetailState>(OrganizerDetailState.Idle)
    val detailState: StateFlow<OrganizerDetailState> = _detailState.asStateFlow()

    private val _countries = MutableStateFlow<List<CountryOption>>(emptyList())
    val countries: StateFlow<List<CountryOption>> = _countries.asStateFlow()

    private val _selectedCountryIds = MutableStateFlow<Set<Int>>(emptySet())
    val selectedCountryIds: StateFlow<Set<Int>> = _selectedCountryIds.asStateFlow()

    private val _sort = MutableStateFlow(OrganizerSort.NAME)
    val sort: StateFlow<OrganizerSort> = _sort.asStateFlow()

    private var currentPage = 0
    private var totalRecords = 0
    private var currentQuery = ""
    private val accumulated = mutableListOf<OrganizerCard>()
    /**
     * Only loadOrganizers increments this. Each request compares its captured value on return and
     * ignores its result if a newer load started meanwhile.
     */
    private var loadGeneration = 0

    init {
        loadCountries()
        loadOrganizers()
    }

    fun loadOrganizers(query: String = currentQuery) {
        currentQuery = query
        currentPage = 0
        accumulated.clear()
        // The reset and the increment run synchronously before launch, so a new call at once
        // invalidates any earlier request still in flight.
        val generation = ++loadGeneration

        viewModelScope.launch {
            _uiState.value = OrganizersUiState.Loading
            try {
                val (organizers, total) = repository.listOrganizers(
                    page = 0,
                    query = query,
                    countryIds = _selectedCountryIds.value.toList()
                )
                if (generation != loadGeneration) return@launch
                totalRecords = total
                accumulated.addAll(organizers)
                // hasMore compares the loaded count with the server total: 20 loaded of 45 keeps
                // it true. The accumulated list stays in server order, and only the published list
                // is sorted.
                _uiState.value = OrganizersUiState.Success(
                    organizers = applySort(accumulated),
                    hasMore = accumulated.size < totalRecords
                )
            } catch (e: Exception) {
                // A null exception message falls back to a generic text. Failures of superseded
                // loads are ignored.
                if (generation == loadGeneration) _uiState.value = OrganizersUiState.Error(e.message ?: "Erro")
            }
        }
    }

    fun loadMore() {
        val current = _uiState.value
        // Paging only proceeds from a Success state that still reports more records.
        if (current !is OrganizersUiState.Success || !current.hasMore) return

        // The generation is captured without being incremented, so a search started meanwhile
        // discards this page.
        currentPage++
        val generation = loadGeneration
        viewModelScope.launch {
            try {
                val (organizers, total) = repository.listOrganizers(
                    page = currentPage,
                    query = currentQuery,
                    countryIds = _selectedCountryIds.value.toList()
                )
                if (generation != loadGeneration) return@launch
                totalRecords = total
                accumulated.addAll(organizers)
                _uiState.value = OrganizersUiState.Success(
                    organizers = applySort(accumulated),
                    hasMore = accumulated.size < totalRecords
                )
            } catch (_: Exception) {
                // Rolling the page back lets the next loadMore retry the same page. This is
                // skipped when a newer load has already reset currentPage.
                if (generation == loadGeneration) currentPage--
            }
        }
    }

    fun openDetail(organizerId: String) {
        viewModelScope.launch {
            _detailState.value = OrganizerDetailState.Loading
            try {
                val detail = repository.getOrganizerDetail(organizerId)
                _detailState.value = OrganizerDetailState.Success(detail)
            } catch (e: Exception) {
                _detailState.value = OrganizerDetailState.Error(e.message ?: "Erro ao carregar organizador")
            }
        }
    }

    fun closeDetail() {
        _detailState.value = OrganizerDetailState.Idle
    }

    fun toggleCountry(countryId: Int) {
        // The set is copied so the flow emits a new value rather than changing the one already
        // exposed.
        val current = _selectedCountryIds.value.toMutableSet()
        if (countryId in current) current.remove(countryId) else current.add(countryId)
        _selectedCountryIds.value = current
        // A filter change restarts from page 0 and keeps the current query.
        loadOrganizers(currentQuery)
    }

    fun setSort(sort: OrganizerSort) {
        _sort.value = sort
        val current = _uiState.value
        if (current is OrganizersUiState.Success) {
            // This reorders the loaded items without refetching, and hasMore is kept.
            _uiState.value = current.copy(organizers = applySort(current.organizers))
        }
    }

    private fun loadCountries() {
        viewModelScope.launch {
            try {
                _countries.value = repository.getCountries()
            } catch (_: Exception) {
                // A failed fetch leaves the country picker empty instead of reporting an error.
                _countries.value = emptyList()
            }
        }
    }

    /**
     * Name and city sort case-insensitively in ascending order. Events sort with the highest count
     * first.
     */
    private fun applySort(items: List<OrganizerCard>): List<OrganizerCard> {
        return when (_sort.value) {
            OrganizerSort.NAME -> items.sortedBy { it.name.lowercase() }
            OrganizerSort.CITY -> items.sortedBy { it.city.lowercase() }
            OrganizerSort.EVENTS -> items.sortedByDescending { it.eventsCount }
        }
    }
}
