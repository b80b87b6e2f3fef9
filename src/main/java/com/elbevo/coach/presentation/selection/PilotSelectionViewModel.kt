/*
 * Drives pilot selection for one event. loadClasses stores the event id and shows a live session's
 * participants if one is running, otherwise the class list; selectClass then loads a class's
 * participants. All loads share one loadJob, so starting one cancels the previous and only the
 * newest writes uiState. Follow state mirrors the settings repository: follow changes are written
 * to settings and return through the init collector. loadClasses must run first, since the other
 * loads read the stored event id.
 */
package com.elbevo.coach.presentation.selection

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.elbevo.coach.data.local.FavoritePilotEntity
import com.elbevo.coach.data.local.FollowedPilot
import com.elbevo.coach.data.local.SettingsRepository
import com.elbevo.coach.data.remote.ElbeVoParsers
import com.elbevo.coach.data.remote.Participant
import com.elbevo.coach.data.remote.RaceClass
import com.elbevo.coach.data.repository.EventRepository
import com.elbevo.coach.data.repository.FavoritesRepository
import com.elbevo.coach.engine.FollowMode
import com.elbevo.coach.presentation.follow.asFollowedPilot
import com.elbevo.coach.presentation.follow.toggle

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class PilotSelectionViewModel @Inject constructor(
    private val repository: EventRepository,
    private val favoritesRepository: FavoritesRepository,
    private val settingsRepository: SettingsRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow<PilotSelectionUiState>(PilotSelectionUiState.Loading)
    val uiState: StateFlow<PilotSelectionUiState> = _uiState.asStateFlow()
    val favorites: StateFlow<List<FavoritePilotEntity>> = favoritesRepository.favoritePilots

    private val _followState = MutableStateFlow(FollowPilotsUiState())
    val followState: StateFlow<FollowPilotsUiState> = _followState.asStateFlow()

    private val _pilotSearchQuery = MutableStateFlow("")
    val pilotSearchQuery: StateFlow<String> = _pilotSearchQuery.asStateFlow()

    private var loadJob: Job? = null

    /**
     * Runs for the ViewModel's lifetime and is the only writer of _followState.
     */
    init {
        viewModelScope.launch {
            settingsRepository.settings.collect { s ->
                _followState.value = FollowPilotsUiState(
                    s.followMode,
                    s.followedKeys,
                    s.followedPilots,
                )
            }
        }
    }

    /**
     * Empty until loadClasses; browseClasses and selectClass fetch with whatever id it holds.
     */
    private var eventId: String = ""

    /** Pinta imediatamente se o evento estiver ao vivo; senão classes. */
    fun loadClasses(eventId: String) {
        this.eventId = eventId
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _uiState.value = PilotSelectionUiState.Loading
            // A failed peek is treated like no live session and falls through to the class list.
            val live = runCatching { repository.peekLiveNow(eventId) }.getOrNull()
            if (live != null && live.participants.isNotEmpty()) {
                // The live session is wrapped as a class with the LIVE_SECTION_ID sentinel and the
                // session name.
                _uiState.value = PilotSelectionUiState.LiveNow(
                    RaceClass(LIVE_SECTION_ID, live.sessionName),
                    live.participants
                )
                return@launch
            }
            // Replaces loadJob with a fresh job for the class list; the current job has nothing
            // left to run.
            browseClasses()
        }
    }

    /** Volta para a lista de classes. */
    fun browseClasses() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _uiState.value = PilotSelectionUiState.Loading
            try {
                val reports = repository.getEventReports(eventId)
                _uiState.value = PilotSelectionUiState.ClassSelection(reports.classes)
            } catch (e: Exception) {
                _uiState.value = PilotSelectionUiState.Error(e.message ?: "Erro ao carregar classes")
            }
        }
    }

    fun selectClass(raceClass: RaceClass) {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _uiState.value = PilotSelectionUiState.Loading
            try {
                val pilots = repository.getParticipants(eventId, raceClass.sectionId)
                _uiState.value = PilotSelectionUiState.PilotSelection(raceClass, pilots)
            } catch (e: Exception) {
                // Unlike browseClasses, the exception message is not shown.
                _uiState.value = PilotSelectionUiState.Error("Erro ao carregar pilotos")
            }
        }
    }

    fun setPilotSearchQuery(query: String) {
        _pilotSearchQuery.value = query
    }

    /**
     * The query defaults to the current search text; a pilot stays if its name, transponder or car
     * number matches.
     */
    fun filterPilots(pilots: List<Participant>, query: String = _pilotSearchQuery.value): List<Participant> =
        pilots.filter {
            ElbeVoParsers.matchesTokens(it.name, query) ||
                ElbeVoParsers.matchesTokens(it.transponder, query) ||
                ElbeVoParsers.matchesTokens(it.carNumber, query)
        }

    fun toggleFavorite(participant: Participant) {
        viewModelScope.launch {
            // A blank transponder is passed as null rather than as an empty string.
            val tx = participant.transponder.ifBlank { null }
            favoritesRepository.togglePilotFavorite(
                participant.name,
                tx,
                participant.club,
            )
        }
    }

    fun setFollowEnabled(enabled: Boolean) {
        viewModelScope.launch {
            val current = _followState.value
            // Reads the mirrored state: enabling with no followed keys gives ALL, and with two
            // keys, for example, gives SELECTED; followedPilots is not consulted.
            val mode = when {
                !enabled -> FollowMode.OFF
                current.followedKeys.isEmpty() -> FollowMode.ALL
                else -> FollowMode.SELECTED
            }
            settingsRepository.setFollowMode(mode)
        }
    }

    fun setFollowMode(mode: FollowMode) {
        viewModelScope.launch { settingsRepository.setFollowMode(mode) }
    }

    fun toggleFollowedPilot(participant: Participant) {
        viewModelScope.launch {
            // Reads fresh settings from the repository rather than the mirrored follow state.
            val settings = settingsRepository.currentSettings()
            // Sem pilotos estruturados: converte as chaves seguidas
            val base = settings.followedPilots.ifEmpty {
                // Each followed key becomes a pilot holding only that key, so the toggle keeps
                // keys followed before any structured pilots existed.
                settings.followedKeys.map { k -> FollowedPilot(k, keys = setOf(k)) }.toSet()
            }
            val updated = base.toggle(participant.asFollowedPilot())
            settingsRepository.setFollowedPilots(updated)
            // Any toggle while the mirrored mode is OFF switches it to SELECTED, even one that
            // removes a pilot.
            if (_followState.value.mode == FollowMode.OFF) {
                settingsRepository.setFollowMode(FollowMode.SELECTED)
            }
        }
    }

    fun backToClasses() {
        // Reloads the class list from the repository rather than reusing an earlier one.
        browseClasses()
    }

    companion object {
        const val LIVE_SECTION_ID = "live"
    }
}
