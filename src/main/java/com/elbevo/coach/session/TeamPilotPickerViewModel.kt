/*
 * Drives a two-step picker: it searches events across several sections, then loads the
 * participants of every class of the chosen event and filters them locally. All UI state lives in
 * one StateFlow that is replaced by copy, and allParticipants keeps the unfiltered list that pilot
 * filtering reads from. The usual order is setEventQuery, then searchEvents, selectEvent and
 * setPilotQuery, with backToEvents or reset going back. searchJob and participantJob let a new
 * search or selection cancel the one still running, so a stale response cannot overwrite newer
 * state.
 */
package com.elbevo.coach.session

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elbevo.coach.data.remote.EventCard
import com.elbevo.coach.data.remote.ElbeVoParsers
import com.elbevo.coach.data.repository.EventRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

@HiltViewModel
class TeamPilotPickerViewModel @Inject constructor(
    private val repository: EventRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(TeamPilotPickerUiState())
    val uiState: StateFlow<TeamPilotPickerUiState> = _uiState.asStateFlow()

    /**
     * Unfiltered participants of the selected event, kept outside the UI state so each new pilot
     * query filters the full list; cleared whenever the event changes.
     */
    private var allParticipants: List<ClassParticipant> = emptyList()

    /**
     * Handle of the running event search, cancelled by the next searchEvents call.
     */
    private var searchJob: Job? = null

    /**
     * Handle of the running participant load, cancelled by selectEvent and backToEvents.
     */
    private var participantJob: Job? = null

    /**
     * Restores the default state and drops the cached participants.
     */
    fun reset() {
        allParticipants = emptyList()
        _uiState.value = TeamPilotPickerUiState()
    }

    fun setEventQuery(query: String) {
        _uiState.value = _uiState.value.copy(eventQuery = query)
    }

    /**
     * Trims the query and cancels any earlier search; a blank query marks the result as empty
     * without calling the repository.
     */
    fun searchEvents() {
        val q = _uiState.value.eventQuery.trim()
        searchJob?.cancel()
        if (q.isBlank()) {
            _uiState.value = _uiState.value.copy(
                eventResults = emptyList(),
                eventEmpty = true,
                eventError = null,
                approximateNotice = null,
            )
            return
        }
        searchJob = viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                step = TeamPilotPickerStep.EVENT,
                eventLoading = true,
                eventEmpty = false,
                eventError = null,
                approximateNotice = null,
            )
            runCatching<SearchResult> {
                val exact = searchAllSections(q)
                // A short query (under five characters) is never retried, e.g. "Spa" with no hits
                // ends empty, while "Monza 24" with no hits retries as "Monza".
                if (exact.isNotEmpty() || q.length < 5) {
                    SearchResult(events = exact, approximateFrom = null)
                } else {
                    // No exact hit: retry with the last two characters dropped.
                    val shorter = q.dropLast(2).trim()
                    val tiebreakerSections = if (shorter.isBlank()) {
                        emptyList()
                    } else {
                        searchAllSections(shorter)
                    }
                    // approximateFrom keeps the original query so the UI can say the results came
                    // from the shortened search; onSuccess drops it when the retry also found
                    // nothing.
                    SearchResult(events = tiebreakerSections, approximateFrom = q)
                }
            }
                .onSuccess { result ->
                    _uiState.value = _uiState.value.copy(
                        eventLoading = false,
                        eventResults = result.events,
                        eventEmpty = result.events.isEmpty(),
                        approximateNotice = result.approximateFrom?.takeIf { result.events.isNotEmpty() },
                    )
                }
                .onFailure { error ->
                    if (error is CancellationException) return@onFailure
                    // Only real failures reach this point; results are cleared and eventEmpty is
                    // false so the error, not the empty message, is shown.
                    _uiState.value = _uiState.value.copy(
                        eventLoading = false,
                        eventResults = emptyList(),
                        eventEmpty = false,
                        eventError = error.message ?: "Erro ao procurar corridas",
                    )
                }
        }
    }

    /**
     * Switches to the PILOT step at once with a loading flag, clearing the previous pilot query
     * before the load starts.
     */
    fun selectEvent(event: EventCard) {
        participantJob?.cancel()
        participantJob = viewModelScope.launch {
            allParticipants = emptyList()
            _uiState.value = _uiState.value.copy(
                step = TeamPilotPickerStep.PILOT,
                selectedEvent = event,
                pilotQuery = "",
                participantLoading = true,
                participantEmpty = false,
                participantError = null,
            )

            runCatching {
                // Reports are fetched first because they list the classes whose participants are
                // then loaded in parallel.
                val reports = repository.getEventReports(event.eventId)
                // Each class is loaded on its own; a failing class does not cancel the others.
                supervisorScope {
                    // Throws only when every class failed, which lands in onFailure; partial
                    // failures are dropped silently, and an event with no classes yields an empty
                    // list. Duplicates are removed by name, transponder, car number and sectionId,
                    // so one pilot entered in two classes stays twice.
                    unirRamos(
                        reports.classes.map { raceClass ->
                            async {
                                try {
                                    Result.success(
                                        repository.getParticipants(event.eventId, raceClass.sectionId)
                                            .map { participant ->
                                                ClassParticipant(raceClass = raceClass, participant = participant)
                                            },
                                    )
                                } catch (e: CancellationException) {
                                    // Rethrown so cancellation stops the scope instead of being
                                    // counted as a failed class.
                                    throw e
                                } catch (e: Exception) {
                                    Result.failure(e)
                                }
                            }
                        }.awaitAll(),
                    )
                }.distinctBy { participant ->
                    listOf(
                        participant.participant.name,
                        participant.participant.transponder,
                        participant.participant.carNumber,
                        participant.raceClass.sectionId,
                    ).joinToString("|")
                }
            }.onSuccess { participants ->
                allParticipants = participants
                // The current pilotQuery is applied because the user may type while loading;
                // participantEmpty reflects the unfiltered list.
                _uiState.value = _uiState.value.copy(
                    participantLoading = false,
                    participants = filterParticipants(participants, _uiState.value.pilotQuery),
                    participantEmpty = participants.isEmpty(),
                )
            }.onFailure { error ->
                if (error is CancellationException) return@onFailure
                _uiState.value = _uiState.value.copy(
                    participantLoading = false,
                    participants = emptyList(),
                    participantEmpty = false,
                    participantError = error.message ?: "Erro ao carregar pilotos",
                )
            }
        }
    }

    /**
     * Filters the cached list; before a load finishes that list is empty, and onSuccess reapplies
     * the query afterwards.
     */
    fun setPilotQuery(query: String) {
        _uiState.value = _uiState.value.copy(
            pilotQuery = query,
            participants = filterParticipants(allParticipants, query),
        )
    }

    /**
     * Cancels the participant load and clears pilot state, but keeps the event query and results
     * for going back.
     */
    fun backToEvents() {
        participantJob?.cancel()
        allParticipants = emptyList()
        _uiState.value = _uiState.value.copy(
            step = TeamPilotPickerStep.EVENT,
            selectedEvent = null,
            pilotQuery = "",
            participants = emptyList(),
            participantLoading = false,
            participantEmpty = false,
            participantError = null,
        )
    }

    // Each section is searched on its own; a failing section does not cancel the others.
    private suspend fun searchAllSections(query: String): List<EventCard> = supervisorScope {
        // Queries every section in parallel at page 0, taking the first element of each response;
        // throws only if all sections fail, and keeps the first copy of an event listed in several
        // sections.
        unirRamos(
            SEARCH_SECTIONS.map { section ->
                async {
                    try {
                        Result.success(repository.getEvents(section, 0, query, emptyList()).first)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Result.failure(e)
                    }
                }
            }.awaitAll(),
        )
            .distinctBy { event -> event.eventId }
    }

    /**
     * Keeps a participant when any of name, transponder, car number or class name matches the
     * query through ElbeVoParsers.matchesTokens.
     */
    fun filterParticipants(
        participants: List<ClassParticipant>,
        query: String = _uiState.value.pilotQuery,
    ): List<ClassParticipant> =
        participants.filter { participant ->
            ElbeVoParsers.matchesTokens(participant.participant.name, query) ||
                ElbeVoParsers.matchesTokens(participant.participant.transponder, query) ||
                ElbeVoParsers.matchesTokens(participant.participant.carNumber, query) ||
                ElbeVoParsers.matchesTokens(participant.raceClass.name, query)
        }

    /**
     * approximateFrom is null for an exact search.
     */
    private data class SearchResult(
        val events: List<EventCard>,
        val approximateFrom: String?,
    )

    companion object {
        /**
         * This order sets the order of combined results and decides which section's copy
         * distinctBy keeps.
         */
        private val SEARCH_SECTIONS = listOf("live", "upcoming", "archive")
    }
}
