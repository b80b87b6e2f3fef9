/*
 * Loads one report's lap-by-lap matrix into a state flow and builds image, PDF and clipboard
 * outputs from it. loadResult records the requested report as the current one before fetching. The
 * image and PDF URLs are built from that record, and the clipboard text from the latest Success
 * state. Favourite pilot reads and toggles pass straight through to the favourites repository.
 */
package com.elbevo.coach.presentation.results

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.elbevo.coach.data.local.FavoritePilotEntity
import com.elbevo.coach.data.repository.EventRepository
import com.elbevo.coach.data.repository.FavoritesRepository

import dagger.hilt.android.lifecycle.HiltViewModel

import java.util.Locale

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for a run result.
 * Fetches and manages the lap-by-lap matrix.
 */
@HiltViewModel
class RunResultViewModel @Inject constructor(
    private val repository: EventRepository,
    private val favoritesRepository: FavoritesRepository
) : ViewModel() {

    val favoritePilots: StateFlow<List<FavoritePilotEntity>> = favoritesRepository.favoritePilots

    fun togglePilotFavorite(name: String, transponder: String? = null) {
        viewModelScope.launch {
            favoritesRepository.togglePilotFavorite(name, transponder)
        }
    }

    fun isPilotFavorite(name: String, transponder: String?): Boolean {
        return favoritesRepository.isPilotFavorite(name, transponder)
    }

    private val _uiState = MutableStateFlow<RunResultUiState>(RunResultUiState.Loading)
    val uiState: StateFlow<RunResultUiState> = _uiState.asStateFlow()

    /**
     * Set by loadResult before its fetch finishes, so URLs are available while loading or after a
     * failure; null until the first call.
     */
    private var currentReport: ReportParams? = null

    fun loadResult(eventId: String, sectionId: String, reportKey: String, reportType: String) {
        val report = ReportParams(eventId, sectionId, reportKey, reportType)
        currentReport = report

        viewModelScope.launch {
            _uiState.value = RunResultUiState.Loading
            try {
                val matrix = repository.getLapByLap(eventId, sectionId, reportKey, reportType)
                // Compared by reference: a later loadResult call, even with identical arguments,
                // makes this result stale, so it is dropped rather than overwriting newer state.
                if (currentReport !== report) return@launch
                _uiState.value = RunResultUiState.Success(matrix)
            } catch (e: Exception) {
                if (currentReport === report) {
                    _uiState.value = RunResultUiState.Error(e.message ?: "Erro ao carregar resultados")
                }
            }
        }
    }

    fun imageUrl(): String? {
        return currentReport?.let {
            // Report URLs are always requested with the "en" language code.
            repository.getReportImageUrl("en", it.eventId, it.sectionId, it.reportKey, it.reportType)
        }
    }

    fun pdfUrl(): String? {
        return currentReport?.let {
            repository.getReportPdfUrl("en", it.eventId, it.sectionId, it.reportKey, it.reportType)
        }
    }

    /**
     * The loaded standings as plain text, one line per driver in finishing order ("1. #7 Name  12L
     * 5:01.230  Best 24.567"), for the copy and share actions. Empty until a result has loaded.
     */
    fun buildSummaryForClipboard(): String {
        val matrix = (_uiState.value as? RunResultUiState.Success)?.matrix ?: return ""
        // Unranked drivers (position 0 or less) sort last and show "-"; the sort is stable, so
        // they keep their matrix order.
        return matrix.results
            .sortedBy { if (it.position > 0) it.position else Int.MAX_VALUE }
            .joinToString("\n") { r ->
                val pos = if (r.position > 0) "${r.position}." else "-"
                val car = r.carNumber.takeIf { it.isNotBlank() }?.let { "#$it " }.orEmpty()
                // Minutes and zero-padded seconds: for example, 83.5 s gives 1 and 23.5, printed
                // "1:23.500"; no total prints "--:--".
                val total = if (r.totalSec > 0.0) String.format(Locale.US, "%d:%06.3f", (r.totalSec / 60).toInt(), r.totalSec % 60) else "--:--"
                val best = if (r.bestSec > 0.0) String.format(Locale.US, "Best %.3f", r.bestSec) else ""
                // Blank parts (no best lap) are dropped so no double gaps appear; a blank car
                // number likewise drops the "#" and its trailing space.
                listOf("$pos $car${r.driver}", "${r.laps}L", total, best).filter { it.isNotBlank() }.joinToString("  ")
            }
    }
}
