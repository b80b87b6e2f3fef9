/*
 * Keeps one RaceSessionUiState for the race-team screens and runs every team operation as a
 * coroutine in viewModelScope. Each operation calls RaceSessionRepository or a related repository,
 * then folds the Result into the state with update. A failure becomes a readable message through
 * readableMessage. The selected team drives the loads: select and refresh start loadMembers,
 * loadLinks and loadTeamConfig, and each load drops its answer if the selection changed in the
 * meantime. When an IntercomEngine is present, incoming messages go to handleIncomingData and
 * reload the config or the members. Roster and config changes are sent back to the other devices
 * with sendData.
 */
package com.elbevo.coach.session

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elbevo.coach.account.AccountRepository
import com.elbevo.coach.account.isAdminAccount
import com.elbevo.coach.auth.ApiException
import com.elbevo.coach.auth.AuthRepository
import com.elbevo.coach.data.local.SettingsRepository
import com.elbevo.coach.data.repository.PassRepository
import com.elbevo.coach.i18n.TextosDeFora
import com.elbevo.coach.intercom.CoachRelay
import com.elbevo.coach.intercom.IntercomEngine
import com.elbevo.coach.intercom.Participant
import dagger.hilt.android.lifecycle.HiltViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient

/**
 * The default arguments apply only when the class is built directly. With a null intercomEngine,
 * liveParticipants stays an empty list, the incoming-data coroutine returns at once and every
 * sendData call is skipped.
 */
@HiltViewModel
class RaceSessionViewModel @Inject constructor(
    internal val repository: RaceSessionRepository,
    private val passRepository: PassRepository,
    private val authRepository: AuthRepository,
    private val settingsRepository: SettingsRepository,
    internal val configuracaoDaEquipa: ConfiguracaoDaEquipa,
    private val json: Json,
    internal val intercomEngine: IntercomEngine? = null,
    internal val textosDeFora: TextosDeFora = TextosDeFora(SettingsRepository()),
    private val accountRepository: AccountRepository = AccountRepository(
        OkHttpClient(),
        Json { ignoreUnknownKeys = true },
        "http://localhost",
        true
    )
) : ViewModel() {
    // All writes go through update, which retries its lambda against the latest value. This lets
    // the many coroutines below change different fields without losing each other's changes. The
    // field is internal so that the collectors built in init, which receive this view model, can
    // reach it.
    internal val _state = MutableStateFlow(RaceSessionUiState())
    val state = _state.asStateFlow()

    // SharingStarted.Eagerly starts collecting the engine state at once in viewModelScope, and the
    // list is empty until the first value arrives. Without an engine, the fallback flow never
    // changes.
    val liveParticipants = intercomEngine?.state
        ?.let(::ParticipantsFlow)
        ?.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
        ?: kotlinx.coroutines.flow.MutableStateFlow<List<Participant>>(emptyList()).asStateFlow()

    // The first coroutine restores the auth session and records the user id, then keeps collecting
    // settings for as long as that flow emits. The second coroutine wires up intercom data, and
    // refresh does the first load in parallel.
    init {
        viewModelScope.launch {
            authRepository.restoreSession()
            _state.update { it.copy(currentUserId = authRepository.session.value?.user?.id) }
            settingsRepository.settings.collect(SettingsSessionCollector(this@RaceSessionViewModel))
        }
        // The coroutine ends at once when there is no engine, so no incoming data is ever handled.
        viewModelScope.launch {
            // Dados recebidos pelo intercom (configuração da equipa e alterações de membros).
            val source = intercomEngine?.incomingData ?: return@launch
            source.collect(IncomingDataCollector(this@RaceSessionViewModel))
        }
        refresh()
    }

    // Payloads that CoachRelay cannot parse are ignored. Messages are dispatched on their "t"
    // field. Both config kinds go to ConfiguracaoDaEquipa with the sender id, and the server copy
    // is reloaded only when the decision is APLICADA or EM_ESPERA. A roster_changed message
    // reloads the member list, and any other type is dropped.
    internal fun handleIncomingData(senderId: String?, raw: String) {
        val element = CoachRelay.parsePayload(raw) ?: return
        val obj = element.jsonObject
        when (jsonString(obj, "t")) {
            "team_config" -> viewModelScope.launch {
                val decisao = configuracaoDaEquipa.aoReceber(senderId, obj)
                if (decisao == ConfiguracaoDaEquipa.Decisao.APLICADA
                    || decisao == ConfiguracaoDaEquipa.Decisao.EM_ESPERA) {
                    loadTeamConfig()
                }
            }
            "team_settings" -> viewModelScope.launch {
                val decisao = configuracaoDaEquipa.aoReceber(senderId, obj)
                if (decisao == ConfiguracaoDaEquipa.Decisao.APLICADA
                    || decisao == ConfiguracaoDaEquipa.Decisao.EM_ESPERA) {
                    loadTeamConfig()
                }
            }
            "roster_changed" -> loadMembers()
        }
    }

    // Returns the text of a primitive value and null when the key is missing or holds an object or
    // array. For example, {"t":"roster_changed"} gives "roster_changed".
    private fun jsonString(obj: JsonObject, key: String): String? = (obj[key] as? JsonPrimitive)?.content

    /**
     * Entrega a configuração à `ConfiguracaoDaEquipa` para ser aplicada neste dispositivo.
     */
    private suspend fun applyTeamConfigLocally(config: TeamAlertConfig) {
        configuracaoDaEquipa.entregar(config)
    }

    // The team id is persisted before the state is updated. The id becomes both the active and the
    // selected team, and select then clears and reloads the per-team data. The returned Job lets
    // entrarNoIntercom wait for all of this.
    fun setActiveTeam(sessionId: String) = viewModelScope.launch {
        settingsRepository.setActiveTeamSessionId(sessionId)
        _state.update { it.copy(activeTeamId = sessionId, selectedId = sessionId, message = textosDeFora("equipa.equipa_activada_com_sucesso")) }
        select(sessionId)
    }

    // currentUserId is written even when there is no session, so a logged-out user shows as null
    // before the early return.
    fun refresh() = viewModelScope.launch {
        authRepository.restoreSession()
        _state.update { it.copy(currentUserId = authRepository.session.value?.user?.id) }
        if (authRepository.session.value == null) return@launch
        _state.update { it.copy(loading = true, message = null) }
        repository.list().onSuccess { sessions ->
            val active = _state.value.activeTeamId ?: settingsRepository.currentSettings().activeTeamSessionId
            // Pick order: the session matching the active id, then the first session flagged
            // active, then the first in the list. For example, if the stored id is "b" and the
            // list holds a (inactive) and c (active), c is chosen and written back to settings.
            val selectedActive = sessions.firstOrNull { it.id == active }
                ?: sessions.firstOrNull { it.isActive }
                ?: sessions.firstOrNull()
            // The setting is rewritten only when the chosen id differs, which keeps the persisted
            // active team in line with what is shown.
            if (selectedActive != null && selectedActive.id != active) {
                settingsRepository.setActiveTeamSessionId(selectedActive.id)
            }
            val activeId = selectedActive?.id ?: active
            // An existing selection is kept across refreshes. Only when nothing is selected yet
            // does the active team become the selection.
            val selectedId = _state.value.selectedId ?: activeId ?: selectedActive?.id
            _state.update { it.copy(loading = false, sessions = sessions, activeTeamId = activeId, selectedId = selectedId) }
            // These loads read the selected id from the state that was just written, so they
            // target the chosen team.
            loadMembers(); loadLinks(); loadTeamConfig(); refreshPassStatus()
        }.onFailure { e -> _state.update { it.copy(loading = false, message = readableMessage(e)) } }
    }

    /** Lê o estado do passe e o estado da conta do utilizador actual (para saber se é admin). */
    fun refreshPassStatus() = viewModelScope.launch {
        // Nothing is done without a session. A PAYMENTS_OFF error only sets the flag, and any
        // other error leaves passStatus unchanged and shows no message.
        if (authRepository.session.value == null) return@launch
        runCatching { passRepository.status() }.onSuccess { status ->
            _state.update { it.copy(passStatus = status, passPaymentsOff = false) }
        }.onFailure { e ->
            if (e is ApiException && e.code == "PAYMENTS_OFF") {
                _state.update { it.copy(passPaymentsOff = true) }
            }
        }
        // The admin check runs whether or not the pass call succeeded. When the account status
        // call fails, null is passed to isAdminAccount.
        val email = authRepository.session.value?.user?.email
        val entitlements = accountRepository.status().getOrNull()
        _state.update { it.copy(unlimited = entitlements.isAdminAccount(email)) }
    }

    /**
     * Obtém a URL de checkout da `kind` escolhida e entrega-a a `onUrl`.
     */
    fun checkoutPass(kind: String, onUrl: (String) -> Unit) = viewModelScope.launch {
        // On success the payments-off flag is cleared before the URL is handed out. On failure,
        // PAYMENTS_OFF is reported through the flag alone and any other error through message.
        runCatching { passRepository.checkout(kind) }.onSuccess { started ->
            _state.update { it.copy(passPaymentsOff = false) }
            onUrl(started.url)
        }.onFailure { e ->
            if (e is ApiException && e.code == "PAYMENTS_OFF") {
                _state.update { it.copy(passPaymentsOff = true) }
            } else {
                _state.update { it.copy(message = readableMessage(e)) }
            }
        }
    }

    // Members, links and the invite are cleared first so that the previous team's data is never
    // shown under the new selection.
    fun select(id: String) {
        _state.update { it.copy(selectedId = id, message = null, invite = null, members = emptyList(), links = emptyList()) }
        loadMembers(); loadLinks(); loadTeamConfig()
    }

    // The id is captured before the call, and the answer is applied only if that team is still
    // selected. For example, if the user selects A and then B before A's members arrive, A's list
    // is discarded.
    internal fun loadMembers() = viewModelScope.launch {
        val sessionId = _state.value.selected?.id ?: return@launch
        repository.members(sessionId).onSuccess { members -> _state.update { if (it.selected?.id == sessionId) it.copy(members = members) else it } }
            .onFailure { e -> _state.update { if (it.selected?.id == sessionId) it.copy(message = readableMessage(e)) else it } }
    }

    // Reloads members and links, but not the team config.
    fun refreshMembers() {
        loadMembers(); loadLinks()
    }

    // A failed link load is silent and leaves the current list as it is.
    private fun loadLinks() = viewModelScope.launch {
        val sessionId = _state.value.selected?.id ?: return@launch
        repository.links(sessionId).onSuccess { links ->
            _state.update { if (it.selected?.id == sessionId) it.copy(links = links) else it }
        }
    }

    // A missing payload, or one that does not decode, falls back to a default TeamAlertConfig. The
    // server version is still stored so the next write uses it. A failed fetch changes nothing.
    fun loadTeamConfig() = viewModelScope.launch {
        val sessionId = _state.value.selected?.id ?: return@launch
        repository.getConfig(sessionId).onSuccess { config ->
            val alertConfig = config.payload
                ?.let { payload -> runCatching { json.decodeFromJsonElement<TeamAlertConfig>(payload) }.getOrNull() }
                ?: TeamAlertConfig()
            _state.update { if (it.selected?.id == sessionId) it.copy(teamAlertConfig = alertConfig, configVersion = config.version) else it }
        }
    }

    /**
     * Actualiza a configuração comum da equipa de forma otimista e grava-a no servidor.
     *
     * A escrita é controlada por `version`; se outro cliente gravar primeiro, a API devolve conflito
     * e repõe-se a configuração anterior. Em caso de sucesso, a configuração é aplicada localmente
     * e os outros dispositivos são avisados pelo intercom.
     */
    fun updateTeamAlertConfig(config: TeamAlertConfig) = viewModelScope.launch {
        val sessionId = _state.value.selected?.id ?: return@launch
        // The guard runs before any change, so a user without edit rights only gets the message.
        if (!_state.value.canEditAlertConfig) {
            _state.update { it.copy(message = textosDeFora("equipa.apenas_piloto_coach_mecanico_spotter")) }
            return@launch
        }
        val currentUser = authRepository.session.value?.user
        // The author name is the non-blank user name, then the email, then the localized team
        // label. The time is local wall-clock HH:mm:ss.
        val updated = config.copy(
            lastUpdatedByName = currentUser?.name?.takeIf { it.isNotBlank() } ?: currentUser?.email ?: textosDeFora("equipa.equipa"),
            lastUpdatedByRole = textosDeFora(_state.value.currentUserRole.chave),
            lastUpdatedAt = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        )
        val payload = json.encodeToJsonElement(updated)
        // The version and the old config are read before the optimistic write. This lets a failed
        // save restore the screen and send the version the server last gave.
        val version = _state.value.configVersion
        val oldConfig = _state.value.teamAlertConfig
        _state.update { it.copy(teamAlertConfig = updated) }
        // On success the new server version replaces the old one, so the next edit writes against
        // it.
        repository.putConfig(sessionId, version, payload).onSuccess { saved ->
            _state.update { it.copy(teamAlertConfig = updated, configVersion = saved.version, message = textosDeFora("equipa.alertas_sincronizados_com_toda_equipa")) }
            applyTeamConfigLocally(updated)
            // Other devices get the same payload together with this team id.
            intercomEngine?.sendData(CoachRelay.teamConfigJson(payload, equipaId = sessionId))
        }.onFailure { e ->
            _state.update { it.copy(message = readableMessage(e), teamAlertConfig = oldConfig) }
            // After restoring the old config, the server copy is reloaded. After a version
            // conflict, this picks up the other device's config and the new version.
            loadTeamConfig()
        }
    }

    // Only the loading flag and message are reset before the call. Members are loaded for the new
    // draft, but links and config are not.
    fun createDraft(eventId: String, className: String, pilotName: String, transponder: String?) = viewModelScope.launch {
        _state.update { it.copy(loading = true, message = null) }
        repository.createDraft(eventId, className, pilotName, transponder).onSuccess { session ->
            _state.update { it.copy(loading = false, sessions = (listOf(session) + it.sessions).distinctBy { old -> old.id }, selectedId = session.id) }
            loadMembers()
        }.onFailure { e -> _state.update { it.copy(loading = false, message = readableMessage(e)) } }
    }

    fun updateSession(
        sessionId: String,
        sessionName: String? = null,
        elbevoEventId: String? = null,
        pilotName: String? = null,
        transponder: String? = null
    ) = viewModelScope.launch {
        // The returned session replaces the entry with the same id. The selection follows it only
        // if this session was selected.
        repository.updateSession(sessionId, sessionName, elbevoEventId, pilotName, transponder).onSuccess { session ->
            _state.update {
                it.copy(
                    sessions = it.sessions.map { old -> if (old.id == session.id) session else old },
                    selectedId = if (it.selectedId == sessionId) session.id else it.selectedId,
                    message = if (pilotName != null) {
                        "✅ ${textosDeFora("equipa.piloto_definido", pilotName, transponder?.takeIf(String::isNotBlank) ?: "—")}"
                    } else {
                        "✅ ${textosDeFora("equipa.sessao_actualizada")}"
                    }
                )
            }
        }.onFailure { e -> _state.update { it.copy(message = readableMessage(e)) } }
    }

    // renameSession, changeSessionEvent and changeSessionPilot each pass one field to
    // updateSession and leave the others at their null defaults.
    fun renameSession(sessionId: String, name: String) {
        updateSession(sessionId, sessionName = name)
    }

    fun changeSessionEvent(sessionId: String, eventId: String) {
        updateSession(sessionId, elbevoEventId = eventId)
    }

    fun changeSessionPilot(sessionId: String, pilotName: String, transponder: String?) {
        updateSession(sessionId, pilotName = pilotName, transponder = transponder)
    }

    // Returns null and starts nothing when no team is selected.
    fun startSelected() = _state.value.selected?.let { start(it.id) }

    fun entrarNoIntercom(id: String, aoAbrir: () -> Unit) = viewModelScope.launch {
        // join waits until the team is persisted and selected before the session list is read.
        setActiveTeam(id).join()
        val sessao = _state.value.sessions.firstOrNull { it.id == id }
        // An unknown or already running session opens the intercom at once without a start call.
        if (sessao == null || sessao.isActive) {
            aoAbrir()
            return@launch
        }
        _state.update { it.copy(loading = true, message = null) }
        repository.start(id).onSuccess { running ->
            _state.update {
                it.copy(
                    loading = false,
                    sessions = it.sessions.map { old -> if (old.id == running.id) running else old },
                    selectedId = running.id,
                    message = "✅ ${textosDeFora("equipa.sessao_iniciada")}"
                )
            }
            loadMembers()
        }.onFailure { e ->
            _state.update { it.copy(loading = false, message = readableMessage(e)) }
            // Leaves the launch block, so aoAbrir runs only after a successful start.
            return@launch
        }
        aoAbrir()
    }

    // Same start call as entrarNoIntercom, but with no join or callback, and with a message that
    // has no check mark.
    fun start(id: String) = viewModelScope.launch {
        _state.update { it.copy(loading = true, message = null) }
        repository.start(id).onSuccess { session ->
            _state.update { it.copy(loading = false, sessions = it.sessions.map { old -> if (old.id == session.id) session else old }, selectedId = session.id, message = textosDeFora("equipa.sessao_iniciada")) }
            loadMembers()
        }.onFailure { e -> _state.update { it.copy(loading = false, message = readableMessage(e)) } }
    }

    // The selection and the active team are left as they are; only the list entry is replaced.
    fun end(id: String) = viewModelScope.launch {
        _state.update { it.copy(loading = true, message = null) }
        repository.end(id).onSuccess { session ->
            _state.update { it.copy(loading = false, sessions = it.sessions.map { old -> if (old.id == session.id) session else old }, message = textosDeFora("login.sessao_terminada")) }
        }.onFailure { e -> _state.update { it.copy(loading = false, message = readableMessage(e)) } }
    }

    // If the deleted session was selected, the selection is cleared. activeTeamId is not touched.
    fun delete(id: String) = viewModelScope.launch {
        _state.update { it.copy(loading = true, message = null) }
        repository.deleteSession(id).onSuccess {
            _state.update { it.copy(loading = false, sessions = it.sessions.filterNot { old -> old.id == id }, selectedId = it.selectedId.takeIf { current -> current != id }, message = textosDeFora("equipa.sessao_eliminada")) }
        }.onFailure { e -> _state.update { it.copy(loading = false, message = readableMessage(e)) } }
    }

    // When no team is selected, null is returned and nothing is launched. On success,
    // roster_changed is sent so other devices reload their members through handleIncomingData, and
    // then the local list is reloaded.
    fun addMember(email: String, role: RaceSessionRole, canEditConfig: Boolean) = _state.value.selected?.let { selected -> viewModelScope.launch {
        repository.putMember(selected.id, email, role, canEditConfig).onSuccess {
            _state.update { it.copy(message = textosDeFora("equipa.membro_adicionado_equipa")) }
            intercomEngine?.sendData(CoachRelay.rosterChangedJson())
            loadMembers()
        }
            .onFailure { e -> _state.update { it.copy(message = readableMessage(e)) } }
    } }

    // Same flow as addMember: the call, the message, the roster broadcast and the reload, all for
    // the team selected at the time of the call.
    fun removeMember(userId: String) = _state.value.selected?.let { selected -> viewModelScope.launch {
        repository.deleteMember(selected.id, userId).onSuccess {
            _state.update { it.copy(message = textosDeFora("equipa.membro_removido_equipa")) }
            intercomEngine?.sendData(CoachRelay.rosterChangedJson())
            loadMembers()
        }
            .onFailure { e -> _state.update { it.copy(message = readableMessage(e)) } }
    } }

    // The message names the new role through its localized key, followed by the same broadcast and
    // reload.
    fun updateMember(userId: String, role: RaceSessionRole, canEditConfig: Boolean) = _state.value.selected?.let { selected -> viewModelScope.launch {
        repository.updateMemberRole(selected.id, userId, role, canEditConfig).onSuccess {
            _state.update { it.copy(message = textosDeFora("equipa.funcao_actualizada", textosDeFora(role.chave))) }
            intercomEngine?.sendData(CoachRelay.rosterChangedJson())
            loadMembers()
        }
            .onFailure { e -> _state.update { it.copy(message = readableMessage(e)) } }
    } }

    // The request is only sent over the intercom and the state is not changed. equipaId is null
    // when no team is selected.
    fun requestMicMute(userId: String, muted: Boolean) {
        intercomEngine?.sendData(CoachRelay.muteRequestJson(userId, muted, equipaId = _state.value.selected?.id))
    }

    // A blank target, or a link to the selected team itself, launches nothing. The new link is
    // shown at once and then replaced by the server list.
    fun requestSessionLink(toSessionId: String) = _state.value.selected?.let { selected ->
        if (toSessionId.isNotBlank() && toSessionId != selected.id) {
            viewModelScope.launch {
                repository.createLink(selected.id, toSessionId).onSuccess { link ->
                    _state.update { it.copy(links = (listOf(link) + it.links).distinctBy { old -> old.id }, message = "✅ ${textosDeFora("equipa.ligacao_pedida")}") }
                    loadLinks()
                }.onFailure { e -> _state.update { it.copy(message = readableMessage(e)) } }
            }
        }
    }

    // The returned link replaces the entry with the same id, and the full list is then reloaded.
    fun acceptSessionLink(linkId: String) = _state.value.selected?.let { selected -> viewModelScope.launch {
        repository.acceptLink(selected.id, linkId).onSuccess { link ->
            _state.update { it.copy(links = it.links.map { old -> if (old.id == link.id) link else old }, message = "✅ ${textosDeFora("equipa.ligacao_aceite")}") }
            loadLinks()
        }.onFailure { e -> _state.update { it.copy(message = readableMessage(e)) } }
    } }

    // Same flow as acceptSessionLink, with the declined link and its own message.
    fun declineSessionLink(linkId: String) = _state.value.selected?.let { selected -> viewModelScope.launch {
        repository.declineLink(selected.id, linkId).onSuccess { link ->
            _state.update { it.copy(links = it.links.map { old -> if (old.id == link.id) link else old }, message = "✅ ${textosDeFora("equipa.ligacao_recusada")}") }
            loadLinks()
        }.onFailure { e -> _state.update { it.copy(message = readableMessage(e)) } }
    } }

    // The link is removed locally by id before the server list is reloaded.
    fun disconnectSessionLink(linkId: String) = _state.value.selected?.let { selected -> viewModelScope.launch {
        repository.deleteLink(selected.id, linkId).onSuccess {
            _state.update { it.copy(links = it.links.filterNot { old -> old.id == linkId }, message = "✅ ${textosDeFora("equipa.ligacao_desligada")}") }
            loadLinks()
        }.onFailure { e -> _state.update { it.copy(message = readableMessage(e)) } }
    } }

    // A new invite replaces any earlier one and clears the message. A failure keeps the previous
    // invite.
    fun createInvite(role: RaceSessionRole) = _state.value.selected?.let { selected -> viewModelScope.launch {
        repository.createInvite(selected.id, role).onSuccess { invite -> _state.update { it.copy(invite = invite, message = null) } }
            .onFailure { e -> _state.update { it.copy(message = readableMessage(e)) } }
    } }

    fun clearInvite() = _state.update { it.copy(invite = null) }

    // redeemCode runs between the two loading updates. A full refresh follows only when the state
    // then reports inviteAccepted.
    fun redeem(code: String) = viewModelScope.launch {
        _state.update { it.copy(loading = true, message = null) }
        redeemCode(code)
        _state.update { it.copy(loading = false) }
        if (_state.value.inviteAccepted) refresh()
    }

    // Known ApiException codes map to localized texts. Anything else uses the exception message,
    // or a generic backend error text when that message is null. For example, an ApiException with
    // code INVITE_EXPIRED shows the expired-invite text, while an IOException with message
    // "timeout" shows "timeout".
    internal fun readableMessage(e: Throwable): String {
        val code = (e as? ApiException)?.code
        return when (code) {
            "SUBSCRIPTION_INACTIVE" -> textosDeFora("equipa.subscricao_necessaria_dias_conta_piloto")
            "NO_CREDITS" -> textosDeFora("equipa.sem_creditos_disponiveis_subscricao_incl")
            "TEAM_LIMIT" -> textosDeFora("equipa.limite_subscricao_pessoas_por_sessao")
            "INVITE_NOT_FOUND" -> textosDeFora("equipa.convite_nao_encontrado")
            "INVITE_EXPIRED" -> textosDeFora("equipa.convite_expirado")
            "INVITE_EXHAUSTED" -> textosDeFora("equipa.convite_esgotado")
            "CONFIG_VERSION_CONFLICT" -> textosDeFora("equipa.configuracao_foi_alterada_noutro_disposi")
            "HTTP_401" -> textosDeFora("equipa.sessao_expirada_volta_entrar")
            else -> e.message ?: textosDeFora("equipa.erro_comunicacao_com_backend")
        }
    }
}
