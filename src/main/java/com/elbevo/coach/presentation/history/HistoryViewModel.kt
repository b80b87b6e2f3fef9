/*
 * Exposes a pilot's lap history for one event, the favorite pilots list, and a pending request to
 * open a pilot's coach. loadHistory starts a collector that copies each emitted lap list into
 * laps, and calling it again cancels the previous collector first. Favorites come straight from
 * the repository flow, and toggling runs in viewModelScope.
 */
package com.elbevo.coach.presentation.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elbevo.coach.data.local.FavoritePilotEntity
import com.elbevo.coach.data.local.LapRecordEntity
import com.elbevo.coach.data.repository.FavoritesRepository
import com.elbevo.coach.data.repository.LapRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
class HistoryViewModel @Inject constructor(
    private val lapRepository: LapRepository,
    private val favoritesRepository: FavoritesRepository
) : ViewModel() {

    val favoritePilots: StateFlow<List<FavoritePilotEntity>> =
        favoritesRepository.favoritePilots

    private val _laps = MutableStateFlow<List<LapRecordEntity>>(emptyList())
    val laps: StateFlow<List<LapRecordEntity>> = _laps.asStateFlow()

    private var historyJob: Job? = null

    fun loadHistory(eventId: String, pilotName: String) {
        // Cancelling first stops an older event or pilot query from overwriting laps once the new
        // query starts emitting.
        historyJob?.cancel()
        historyJob = viewModelScope.launch {
            lapRepository.getLapsForPilot(eventId, pilotName).collect {
                _laps.value = it
            }
        }
    }

    fun togglePilotFavorite(name: String) {
        viewModelScope.launch { favoritesRepository.togglePilotFavorite(name) }
    }

    private val _openCoachFor = MutableStateFlow<String?>(null)
    /** The pilot whose coach the screen asked to open (set by [requestOpenCoach]); null until then. */
    val openCoachFor: StateFlow<String?> = _openCoachFor.asStateFlow()

    fun requestOpenCoach(pilotName: String) {
        // Asking for the same pilot twice emits nothing new, because StateFlow skips values equal
        // to the current one.
        _openCoachFor.value = pilotName
    }
}
