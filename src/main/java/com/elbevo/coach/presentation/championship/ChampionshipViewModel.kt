/*
 * Keeps a paged championship list and a separate ranking request, and exposes each to the UI as a
 * StateFlow. loadChampionships runs once at construction and again on each new search. It stores
 * the query and season, resets paging and replaces the list with page 0. loadMore appends the next
 * page to the same list while the last Success reports more records. Both loads share currentPage,
 * totalRecords and accumulated, so a new search cancels any pending page request before refilling
 * them. Ranking loads are independent and only change rankingState.
 */
package com.elbevo.coach.presentation.championship

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.elbevo.coach.data.remote.ChampionshipCard
import com.elbevo.coach.data.repository.EventRepository

import dagger.hilt.android.lifecycle.HiltViewModel

import java.time.Year

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@HiltViewModel
class ChampionshipViewModel @Inject constructor(
    private val repository: EventRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow<ChampionshipUiState>(ChampionshipUiState.Loading)
    val uiState: StateFlow<ChampionshipUiState> = _uiState.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _rankingState = MutableStateFlow<RankingUiState>(RankingUiState.Idle)
    val rankingState: StateFlow<RankingUiState> = _rankingState.asStateFlow()

    // Filtros atuais expostos para observadores.
    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    private val _season = MutableStateFlow(Year.now().value)
    val season: StateFlow<Int> = _season.asStateFlow()

    /**
     * Zero-based index of the last page requested, so page 0 is the first page.
     */
    private var currentPage = 0
    /**
     * Total reported by the latest response. hasMore compares the loaded count against it: 20
     * loaded of 45 gives true, and 45 of 45 gives false.
     */
    private var totalRecords = 0
    /**
     * Every loaded page in order. States get a copy through toList, so later appends do not change
     * a list that was already emitted.
     */
    private val accumulated = mutableListOf<ChampionshipCard>()
    /**
     * Both jobs are kept so that a new search can cancel them before the page state is reset.
     */
    private var loadJob: Job? = null
    private var loadMoreJob: Job? = null

    init {
        loadChampionships()
    }

    fun loadChampionships(
        query: String = _query.value,
        season: Int = _season.value
    ) {
        _query.value = query
        _season.value = season
        currentPage = 0
        accumulated.clear()
        // Cancelling the older search or page fetch stops it from adding stale results to the list
        // that was just cleared.
        loadJob?.cancel()
        loadMoreJob?.cancel()
        loadJob = viewModelScope.launch {
            _uiState.value = ChampionshipUiState.Loading
            try {
                val (list, total) = repository.listChampionships(
                    page = 0,
                    query = query,
                    season = season
                )
                totalRecords = total
                accumulated.addAll(list)
                _uiState.value = ChampionshipUiState.Success(
                    championships = accumulated.toList(),
                    hasMore = accumulated.size < totalRecords
                )
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                // A generic message is used when the exception carries none.
                _uiState.value = ChampionshipUiState.Error(error.message ?: "Erro")
            }
        }
    }

    fun loadMore() {
        // While a page request is in flight, further calls return without effect.
        if (_isLoadingMore.value) return
        val current = _uiState.value
        // Paging only happens from a Success that still has records left; Loading and Error ignore
        // the call.
        if (current is ChampionshipUiState.Success && current.hasMore) {
            // The page number is advanced before the request, so after page 0 this fetches page 1.
            currentPage++
            loadMoreJob = viewModelScope.launch {
                _isLoadingMore.value = true
                try {
                    val (list, total) = repository.listChampionships(
                        page = currentPage,
                        query = _query.value,
                        season = _season.value
                    )
                    totalRecords = total
                    accumulated.addAll(list)
                    _uiState.value = ChampionshipUiState.Success(
                        championships = accumulated.toList(),
                        hasMore = accumulated.size < totalRecords
                    )
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (_: Exception) {
                    // A failed page rolls the counter back, so the next call retries the same
                    // page, and the list and state stay as they were.
                    currentPage--
                } finally {
                    // The flag is cleared on success, failure and cancellation alike.
                    _isLoadingMore.value = false
                }
            }
        }
    }

    /**
     * Sets Loading first, then Success with the fetched ranking, or Error with a fallback message.
     */
    fun loadRanking(championshipId: String) {
        viewModelScope.launch {
            _rankingState.value = RankingUiState.Loading
            try {
                val ranking = repository.getChampionshipRanking(championshipId)
                _rankingState.value = RankingUiState.Success(ranking)
            } catch (error: Exception) {
                _rankingState.value = RankingUiState.Error(error.message ?: "Erro ao carregar ranking")
            }
        }
    }

    /**
     * Returns the ranking to Idle, which is also its starting state.
     */
    fun clearRanking() {
        _rankingState.value = RankingUiState.Idle
    }
}
