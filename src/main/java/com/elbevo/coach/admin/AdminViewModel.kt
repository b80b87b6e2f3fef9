/*
 * Runs an admin screen by keeping one immutable AdminUiState in a StateFlow and replacing it
 * through copy on every change. Each admin action launches a coroutine in viewModelScope. It sets
 * isLoading and clears the old messages, then calls AdminRepository, whose results are handled
 * with onSuccess and onFailure. On success it stores a translated feedback text and reloads
 * everything through loadData. On failure it clears isLoading and stores the error text. The
 * validity date entered by the admin is normalised and shape-checked before it goes to
 * AppConfigRepository, while the search, filter and tab setters only change state and fetch
 * nothing.
 */
package com.elbevo.coach.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elbevo.coach.data.local.SettingsRepository
import com.elbevo.coach.data.repository.AppConfigRepository
import com.elbevo.coach.i18n.TextosDeFora
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * When a caller builds this class without textosDeFora, it defaults to an instance over a new
 * SettingsRepository. Every user-visible message below goes through it as a key, sometimes with
 * one format argument such as a role, a day count or a credit count.
 */
@HiltViewModel
class AdminViewModel @Inject constructor(
    private val repository: AdminRepository,
    private val appConfigRepository: AppConfigRepository,
    private val textosDeFora: TextosDeFora = TextosDeFora(SettingsRepository()),
) : ViewModel() {
    /**
     * This is the single source of screen state. Only this class writes to it, and every write
     * goes through update so each change is applied to the latest value.
     */
    private val _state = MutableStateFlow(AdminUiState())
    val state: StateFlow<AdminUiState> = _state.asStateFlow()

    /**
     * Loading starts as soon as the ViewModel is created, so the screen gets data without having
     * to call loadData first.
     */
    init {
        loadData()
    }

    /**
     * The three fetches run one after another in one coroutine, so suggestions are requested only
     * after the dashboard call returns. Each call launches a new coroutine, and nothing stops two
     * reloads from overlapping and interleaving their updates.
     */
    fun loadData() {
        viewModelScope.launch {
            // Only errorMessage is cleared, not feedbackMessage. After an action succeeds and
            // calls this method, its success text therefore stays visible while the data reloads.
            _state.update { it.copy(isLoading = true, errorMessage = null) }
            repository.getDashboardData()
                .onSuccess { dashboard ->
                    _state.update {
                        // isLoading is cleared only here and in the failure branch, so the spinner
                        // follows the dashboard request alone, not the suggestion or validity
                        // requests that come after it.
                        it.copy(
                            isLoading = false,
                            dashboard = dashboard,
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        // If the throwable has no message, errorMessage stays null even though the
                        // load failed; isLoading is still turned off.
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message,
                        )
                    }
                }
            // There is no failure branch, so a failed suggestions call leaves the previous list in
            // state and shows no error.
            repository.getSuggestions()
                .onSuccess { suggestions ->
                    _state.update {
                        it.copy(
                            suggestions = suggestions,
                        )
                    }
                }
            // Carrega também a data de validade configurada; falhas são ignoradas.
            runCatching { appConfigRepository.validity() }.getOrNull()?.let { validity ->
                _state.update { it.copy(validUntil = validity.validUntil, validityMessage = validity.message) }
            }
        }
    }

    /**
     * Define (ou limpa, se `date` estiver em branco) a data de validade final do uso da app.
     * O formato esperado é AAAA-MM-DD. `message` é o texto que o muro de validade mostra.
     * Mostra mensagem de sucesso ou erro.
     */
    fun setAppValidUntil(date: String, message: String = "") {
        // The input is checked before isLoading is set, so an invalid date shows an error without
        // a spinner and without any request.
        viewModelScope.launch {
            val trimmed = date.trim()
            // Aceita AAAA-MM-DD; também aceita DD/MM/AAAA.
            val normalized = if (trimmed.isBlank()) {
                ""
            } else {
                // Slash and hyphen are both accepted, even mixed in one string. For example, a
                // year-first input whose parts have 4, 1 and 1 digits comes out as 4-2-2 after
                // padding.
                val p = trimmed.split(Regex("[/-]"))
                // A four-character first part means year first. Otherwise a four-character last
                // part means day first, and the parts are reversed into year, month, day. padStart
                // never shortens a part, so a part with three or more digits stays as it is and
                // fails the pattern check below.
                if (p.size == 3 && p[0].length == 4) {
                    "${p[0]}-${p[1].padStart(2, '0')}-${p[2].padStart(2, '0')}"
                } else if (p.size == 3 && p[2].length == 4) {
                    "${p[2]}-${p[1].padStart(2, '0')}-${p[0].padStart(2, '0')}" // DD/MM/AAAA
                } else {
                    // Any other shape is kept untouched so the pattern check below decides on it.
                    trimmed
                }
            }
            // A blank value skips the check and is sent as an empty string, which clears the
            // validity date. A non-blank value must be exactly four, two and two digits joined by
            // hyphens.
            if (normalized.isNotBlank() && !Regex("""\d{4}-\d{2}-\d{2}""").matches(normalized)) {
                // The error is shown while loading state and the stored date stay as they were.
                _state.update { it.copy(errorMessage = textosDeFora("admin.formato_data_invalido_use_aaaa")) }
                return@launch
            }
            // Earlier messages are cleared so that only the result of this attempt is shown.
            _state.update { it.copy(isLoading = true, errorMessage = null, feedbackMessage = null) }
            // setValidity is wrapped in runCatching because its failures come as exceptions, not
            // as a result value. On success the state takes the date and message the repository
            // returns, not the raw inputs. Unlike the other admin actions, this one does not call
            // loadData afterwards.
            runCatching { appConfigRepository.setValidity(normalized, message) }
                .onSuccess { validity ->
                    _state.update {
                        it.copy(
                            isLoading = false,
                            validUntil = validity.validUntil,
                            validityMessage = validity.message,
                            feedbackMessage = textosDeFora("admin.validade_app_actualizada"),
                        )
                    }
                }
                .onFailure { error ->
                    _state.update { it.copy(isLoading = false, errorMessage = error.message) }
                }
        }
    }

    /**
     * This sets the pattern the following actions share. On success isLoading stays true and is
     * cleared only when the reload's dashboard call ends. On failure isLoading is cleared and the
     * data is not reloaded. The reason argument defaults to an empty string.
     */
    fun banUser(userId: String, reason: String = "") {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, errorMessage = null, feedbackMessage = null) }
            repository.banUser(userId, reason)
                .onSuccess {
                    _state.update {
                        it.copy(
                            feedbackMessage = textosDeFora("admin.utilizador_banido_com_sucesso"),
                        )
                    }
                    // loadData launches its own coroutine, so this coroutine ends here without
                    // waiting for the reload.
                    loadData() // Refresh data after ban
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message,
                        )
                    }
                }
        }
    }

    /**
     * This follows the same flow as banUser; the repository response is not read, and only success
     * or failure matters.
     */
    fun unbanUser(userId: String) {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, errorMessage = null, feedbackMessage = null) }
            repository.unbanUser(userId)
                .onSuccess { response ->
                    _state.update {
                        it.copy(
                            feedbackMessage = textosDeFora("admin.utilizador_desbloqueado_com_sucesso"),
                        )
                    }
                    loadData() // Refresh data after unban
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message,
                        )
                    }
                }
        }
    }

    /**
     * On success the feedback text is set first and then the data is reloaded, so the deleted
     * account leaves the lists only after the reload finishes.
     */
    fun deleteUser(userId: String) {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, errorMessage = null, feedbackMessage = null) }
            repository.deleteUser(userId)
                .onSuccess { response ->
                    _state.update {
                        it.copy(
                            feedbackMessage = textosDeFora("admin.conta_utilizador_apagada_com_sucesso"),
                        )
                    }
                    loadData() // Refresh data after user deletion
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message,
                        )
                    }
                }
        }
    }

    /**
     * The three optional arguments are passed to the repository exactly as given, nulls included;
     * no field is checked here.
     */
    fun createTeam(teamName: String, pilotName: String, elbevoEventId: String? = null, ownerEmail: String? = null, transponder: String? = null) {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, errorMessage = null, feedbackMessage = null) }
            repository.createTeam(teamName, pilotName, elbevoEventId, ownerEmail, transponder)
                .onSuccess { response ->
                    _state.update {
                        it.copy(
                            feedbackMessage = textosDeFora("admin.equipa_criada_com_sucesso_sistema"),
                        )
                    }
                    loadData() // Refresh data after team creation
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message,
                        )
                    }
                }
        }
    }

    /**
     * Each nullable field is passed on as it is, and nothing here requires any of them to be set
     * before the request goes out.
     */
    fun updateTeam(sessionId: String, teamName: String? = null, pilotName: String? = null, elbevoEventId: String? = null, status: String? = null) {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, errorMessage = null, feedbackMessage = null) }
            repository.updateTeam(sessionId, teamName, pilotName, elbevoEventId, status)
                .onSuccess { response ->
                    _state.update {
                        it.copy(
                            feedbackMessage = textosDeFora("admin.dados_equipa_actualizados_com_sucesso"),
                        )
                    }
                    loadData() // Refresh data after team update
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message,
                        )
                    }
                }
        }
    }

    /**
     * email and role are passed on as typed, without trimming or checking.
     */
    fun addMemberToTeam(sessionId: String, email: String, role: String) {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, errorMessage = null, feedbackMessage = null) }
            repository.addTeamMember(sessionId, email, role)
                .onSuccess { response ->
                    _state.update {
                        it.copy(
                            feedbackMessage = textosDeFora("admin.membro_adicionado_equipa"),
                        )
                    }
                    loadData() // Refresh data after adding member
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message,
                        )
                    }
                }
        }
    }

    /**
     * Members are removed by user id, while addMemberToTeam adds them by email.
     */
    fun removeMemberFromTeam(sessionId: String, userId: String) {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, errorMessage = null, feedbackMessage = null) }
            repository.removeTeamMember(sessionId, userId)
                .onSuccess { response ->
                    _state.update {
                        it.copy(
                            feedbackMessage = textosDeFora("admin.membro_removido_equipa"),
                        )
                    }
                    loadData() // Refresh data after removing member
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message,
                        )
                    }
                }
        }
    }

    /**
     * The new role is also passed as the format argument of the success text, so the message names
     * the role that was requested.
     */
    fun changeMemberRole(sessionId: String, userId: String, role: String) {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, errorMessage = null, feedbackMessage = null) }
            repository.changeTeamMemberRole(sessionId, userId, role)
                .onSuccess { response ->
                    _state.update {
                        it.copy(
                            feedbackMessage = textosDeFora("admin.papel_membro_alterado_para", role),
                        )
                    }
                    loadData() // Refresh data after changing role
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message,
                        )
                    }
                }
        }
    }

    /**
     * This uses the same flow as deleteUser, but against the team session id.
     */
    fun deleteTeam(sessionId: String) {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, errorMessage = null, feedbackMessage = null) }
            repository.deleteTeamSession(sessionId)
                .onSuccess { response ->
                    _state.update {
                        it.copy(
                            feedbackMessage = textosDeFora("admin.equipa_removida_sistema"),
                        )
                    }
                    loadData() // Refresh data after team deletion
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message,
                        )
                    }
                }
        }
    }

    /**
     * days defaults to 30 and is sent unchanged. The same number fills the success text, for
     * example 30 gives a message about 30 days.
     */
    fun grantSubscription(userId: String, days: Int = 30) {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, errorMessage = null, feedbackMessage = null) }
            repository.activateSubscription(userId, days)
                .onSuccess { response ->
                    _state.update {
                        it.copy(
                            feedbackMessage = textosDeFora("admin.subscricao_atribuida_por_dias", days),
                        )
                    }
                    loadData() // Refresh
                }
                .onFailure { error ->
                    _state.update { it.copy(isLoading = false, errorMessage = error.message) }
                }
        }
    }

    /**
     * credits is sent as given, with no sign or range check here, and it is also shown in the
     * success text.
     */
    fun adjustCredits(userId: String, credits: Int) {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, errorMessage = null, feedbackMessage = null) }
            repository.setIncludedCredits(userId, credits)
                .onSuccess { response ->
                    _state.update {
                        it.copy(
                            feedbackMessage = textosDeFora("admin.creditos_ajustados_para", credits),
                        )
                    }
                    loadData() // Refresh
                }
                .onFailure { error ->
                    _state.update { it.copy(isLoading = false, errorMessage = error.message) }
                }
        }
    }

    /**
     * Only the two message fields are cleared; isLoading and the loaded data are left as they are.
     */
    fun clearFeedback() {
        _state.update { it.copy(errorMessage = null, feedbackMessage = null) }
    }

    /**
     * This only stores the query; nothing in this class refetches or filters when it changes.
     */
    fun setUserSearchQuery(query: String) {
        _state.update { it.copy(userSearchQuery = query) }
    }

    /**
     * This stores the chosen filter as it is, with no reload.
     */
    fun setUserFilter(filter: UserFilter) {
        _state.update { it.copy(userFilter = filter) }
    }

    /**
     * The team search is kept apart from userSearchQuery, so each list keeps its own text.
     */
    fun setTeamSearchQuery(query: String) {
        _state.update { it.copy(teamSearchQuery = query) }
    }

    /**
     * The tab index is stored without any range check.
     */
    fun setSelectedTab(tab: Int) {
        _state.update { it.copy(selectedTab = tab) }
    }
}
