/*
 * Backs the intercom screen: it holds the connection form (URL, token, name, role, selected team
 * session, loading and message), the list of team sessions, and passes the engine's connection,
 * audio-output and mic state through. A join either goes straight to the foreground service with a
 * typed URL and token, or takes the backend path. That path picks and, if needed, starts a team
 * session, syncs the role from team membership, resolves the room from accepted links, fetches a
 * token and then starts the service by Intent. Each team-setting setter saves the value and then
 * broadcasts the settings over the engine's data channel, and pilot feed snapshots are sent again
 * with those settings added. `enterIntercom` loads sessions once per instance, and the private
 * flags decide whether the cached list or a fresh load is used and which session gets selected.
 */
package com.elbevo.coach.intercom

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elbevo.coach.auth.AuthRepository
import com.elbevo.coach.data.local.AppLanguage
import com.elbevo.coach.data.local.AppSettings
import com.elbevo.coach.data.local.SettingsRepository
import com.elbevo.coach.i18n.TextosDeFora
import com.elbevo.coach.service.PitwallForegroundService
import com.elbevo.coach.session.ConfiguracaoDaEquipa
import com.elbevo.coach.session.RaceSession
import com.elbevo.coach.session.RaceSessionRepository
import com.elbevo.coach.session.RaceSessionRole
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class IntercomViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    internal val intercomEngine: IntercomEngine,
    private val raceSessionRepository: RaceSessionRepository,
    internal val authRepository: AuthRepository,
    private val settingsRepository: SettingsRepository,
    internal val configuracaoDaEquipa: ConfiguracaoDaEquipa,
    private val textosDeFora: TextosDeFora = TextosDeFora(SettingsRepository()),
) : ViewModel() {
    val state: StateFlow<IntercomState> = intercomEngine.state
    val outputDevices: StateFlow<List<String>> = intercomEngine.outputDevices
    /**
     * True only while connected without an active mic session (connected=true, micActive=false
     * gives true). It starts eagerly, so `value` stays current with no collectors and begins at
     * false.
     */
    val needsMicUpgrade: StateFlow<Boolean> = combine(
        intercomEngine.state,
        intercomEngine.micSessionActive,
    ) { s, micActive -> s.connected && !micActive }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    /**
     * Holds a default `AppSettings()` until the repository's first emission.
     */
    val settings: StateFlow<AppSettings> = settingsRepository.settings
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppSettings())

    /**
     * Internal, so code elsewhere in the module can write the form, not just this class.
     */
    internal val _form = MutableStateFlow(IntercomFormState())
    val form: StateFlow<IntercomFormState> = _form.asStateFlow()

    private val _sessions = MutableStateFlow<List<RaceSession>>(emptyList())
    val sessions: StateFlow<List<RaceSession>> = _sessions.asStateFlow()
    /**
     * Makes `enterIntercom` run only once per ViewModel instance; it is private and nothing here
     * sets it back to false.
     */
    private var hasEnteredIntercom = false
    /**
     * Set after a successful session load and cleared when a load fails. While true, with a
     * selection made, a join reuses the cached list instead of loading it again.
     */
    private var sessionsLoaded = false
    /**
     * Set by `setSelectedSession` and cleared on `enterIntercom`. A refresh keeps the form's
     * current selection over the stored preferred session only while this is true.
     */
    private var userSelectedSessionThisVisit = false

    init {
        // Team config and settings go to ConfiguracaoDaEquipa; a mute request may close the mic.
        viewModelScope.launch { intercomEngine.incomingData.collect(DadoRecebidoCollector(this@IntercomViewModel, this)) }
        // A second, independent collector on the same incoming stream, so each message also
        // reaches the collector launched above.
        viewModelScope.launch {
            intercomEngine.incomingData.collect { msg ->
                if (msg.deIdentity != FeedPreviewController.PILOT_IDENTITY) return@collect
                // Payloads that are not valid JSON are ignored.
                val t = runCatching { org.json.JSONObject(msg.json) }.getOrNull() ?: return@collect
                if (t.optString("type") !in listOf("feed_snapshot", "pace_status")) return@collect
                // Nothing is sent again unless the engine state's `agora` flag is true.
                if (!state.value.agora) return@collect
                // A `pace_status` passes the check above but stops here, so only `feed_snapshot`
                // messages are sent again.
                if (org.json.JSONObject(msg.json).optString("type") != "feed_snapshot") return@collect
                // `first()` takes each flow's current value, suspending until it has emitted once.
                val soWarnings = configuracaoDaEquipa.avisosNoCoPiloto().first()
                val coisas = configuracaoDaEquipa.coisasParaAnunciar().first()
                // Adds the current team settings to the pilot's feed snapshot and sends it again.
                val extras = org.json.JSONObject(msg.json)
                // Non-null `coisas` wins. Otherwise the stored JSON is used, but only when
                // `soWarnings` is false; with `coisas` null and `soWarnings` true, the snapshot is
                // sent again unchanged.
                if (coisas != null) {
                    extras.put("announceLapTime", coisas.tempoDaVolta)
                    extras.put("announceFrontCar", coisas.carroDaFrente)
                    extras.put("announceBackCar", coisas.carroDaRetaguarda)
                    extras.put("announceOvertakes", coisas.ultrapassagens)
                    extras.put("threatAlerts", coisas.ameacaRapida)
                    extras.put("threatGapSec", coisas.limiteAmeacaSegundos)
                    extras.put("targetGainAlerts", coisas.possivelGanho)
                    extras.put("stablePaceAlerts", coisas.ritmoEstavel)
                } else if (!soWarnings) {
                    // A null stored value parses as an empty object, and a parse failure skips all
                    // keys. Each key is copied only if it is present and has the expected type,
                    // since `runCatching` swallows lookup errors, so missing keys leave the
                    // snapshot's own values in place.
                    runCatching { org.json.JSONObject(settingsRepository.currentSettings().intercomTeamSettingsJson ?: "{}") }.getOrNull()?.let { s ->
                        runCatching { extras.put("announceLapTime", s.getBoolean("announceLapTime")) }
                        if (s.has("announceFrontCar")) runCatching { extras.put("announceFrontCar", s.getBoolean("announceFrontCar")) }
                        if (s.has("announceBackCar")) runCatching { extras.put("announceBackCar", s.getBoolean("announceBackCar")) }
                        if (s.has("announceOvertakes")) runCatching { extras.put("announceOvertakes", s.getBoolean("announceOvertakes")) }
                        if (s.has("threatAlerts")) runCatching { extras.put("threatAlerts", s.getBoolean("threatAlerts")) }
                        if (s.has("threatGapSec")) runCatching { extras.put("threatGapSec", s.getDouble("threatGapSec")) }
                        if (s.has("targetGainAlerts")) runCatching { extras.put("targetGainAlerts", s.getBoolean("targetGainAlerts")) }
                        if (s.has("stablePaceAlerts")) runCatching { extras.put("stablePaceAlerts", s.getBoolean("stablePaceAlerts")) }
                        if (s.has("language")) runCatching { extras.put("language", s.getString("language")) }
                    }
                }
                // Sends the extended snapshot back out over the engine's data channel.
                intercomEngine.sendData(extras.toString())
            }
        }
    }

    /**
     * The value is saved before the broadcast in the same coroutine, so `broadcastTeamSettings`
     * reads the new value; the same order holds for every team-setting setter below.
     */
    fun setLanguage(language: AppLanguage) {
        viewModelScope.launch { settingsRepository.setLanguage(language); broadcastTeamSettings() }
    }

    fun setAnnounceLapTime(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.setAnnounceLapTime(enabled); broadcastTeamSettings() }
    }

    fun setAnnounceFrontCar(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.setAnnounceFrontCar(enabled); broadcastTeamSettings() }
    }

    fun setAnnounceBackCar(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.setAnnounceBackCar(enabled); broadcastTeamSettings() }
    }

    fun setThreatAlerts(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.setThreatAlerts(enabled); broadcastTeamSettings() }
    }

    fun setThreatGapSec(sec: Double) {
        viewModelScope.launch { settingsRepository.setThreatGapSec(sec); broadcastTeamSettings() }
    }

    fun setAnnounceOvertakes(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.setAnnounceOvertakes(enabled); broadcastTeamSettings() }
    }

    fun setTargetGainAlerts(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.setTargetGainAlerts(enabled); broadcastTeamSettings() }
    }

    fun setStablePaceAlerts(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.setStablePaceAlerts(enabled); broadcastTeamSettings() }
    }

    /**
     * Unlike the setters above, this is saved locally only and not broadcast.
     */
    fun setTtsEnabled(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.setTtsEnabled(enabled) }
    }

    /**
     * Reads one settings snapshot and sends it as team-settings JSON, with the language as its
     * enum name and the selected session id as `equipaId`, which is null when nothing is selected.
     */
    private suspend fun broadcastTeamSettings() {
        val s = settingsRepository.currentSettings()
        intercomEngine.sendData(CoachRelay.teamSettingsJson(
            s.announceLapTime,
            s.announceFrontCar,
            s.announceBackCar,
            s.announceOvertakes,
            s.threatAlerts,
            s.threatGapSec,
            s.targetGainAlerts,
            s.stablePaceAlerts,
            s.language.name,
            equipaId = _form.value.selectedSessionId,
        ))
    }

    fun setUrl(value: String) = _form.update { it.copy(url = value) }
    fun setToken(value: String) = _form.update { it.copy(token = value) }
    fun setName(value: String) = _form.update { it.copy(name = value) }
    fun setRole(value: IntercomRole) = _form.update { it.copy(role = value) }
    /**
     * Persisting the id runs in the background. With any connection other than DISCONNECTED, the
     * whole backend join runs again for the new session.
     */
    fun setSelectedSession(id: String) {
        userSelectedSessionThisVisit = true
        _form.update { it.copy(selectedSessionId = id, message = null) }
        viewModelScope.launch { settingsRepository.setActiveTeamSessionId(id) }
        if (state.value.connection != IntercomConnection.DISCONNECTED) joinBackend()
    }
    fun setAdvancedMode(enabled: Boolean) = _form.update { it.copy(advancedMode = enabled, message = null) }

    /**
     * Repeated calls on the same instance do nothing.
     */
    fun enterIntercom() {
        if (hasEnteredIntercom) return
        hasEnteredIntercom = true
        userSelectedSessionThisVisit = false
        refreshSessions()
    }

    /**
     * Advanced mode skips the backend and uses the trimmed typed URL and token with the form's
     * role; otherwise the backend path prepares the team and fetches the token.
     */
    fun join() {
        val f = _form.value
        if (!f.advancedMode) {
            joinBackend()
            return
        }
        startIntercomService(f.url.trim(), f.token.trim(), f.role)
    }

    /**
     * Reloads the list without starting a non-active session.
     */
    fun refreshSessions() {
        viewModelScope.launch { refreshSessionsForIntercom(startDraft = false) }
    }

    /**
     * Order: show loading, prepare the session, sync the role, resolve the room, fetch the token,
     * update the form, then start the service. Any failure clears `loading` and leaves a message.
     */
    private fun joinBackend() {
        viewModelScope.launch {
            _form.update { it.copy(loading = true, message = null) }
            // Exceptions from preparation, such as a failed session start, are caught here and
            // their message is shown.
            val session = runCatching { prepareSelectedTeamForIntercom() }
                .onFailure { error ->
                    _form.update {
                        it.copy(
                            loading = false,
                            message = error.message ?: textosDeFora("intercom.nao_foi_possivel_preparar_equipa"),
                        )
                    }
                }
                .getOrNull()
            if (session == null) {
                // A message already set during preparation is kept, so the error set above is not
                // overwritten.
                _form.update {
                    it.copy(loading = false, message = it.message ?: textosDeFora("intercom.sem_equipas_para_ligar"))
                }
                return@launch
            }
            // This can overwrite the form role before the token is requested, which in turn
            // affects the fallback role below.
            syncRoleForTeam(session.id)
            val sala = salaDoIntercom(session.id)
            var result = raceSessionRepository.liveKitToken(sala, null)
            // Se a sala preferida falhar, usa a própria sessão selecionada.
            if (result.isFailure && sala != session.id) {
                // The retry happens only when the room came from a link, so the same id is never
                // requested twice.
                result = raceSessionRepository.liveKitToken(session.id, null)
            }
            result.onSuccess { token ->
                val role = (token.role ?: backendRoleFor()).toIntercomRole()
                _form.update {
                    it.copy(
                        url = token.url,
                        token = token.livekitToken,
                        role = role,
                        loading = false,
                    )
                }
                // Runs after the form update, so the form already shows the URL, token and role
                // being used.
                startIntercomService(token.url, token.livekitToken, role)
            }
            result.onFailure { error ->
                _form.update {
                    it.copy(loading = false, message = error.message ?: textosDeFora("intercom.nao_foi_possivel_obter_token"))
                }
            }
        }
    }

    private suspend fun salaDoIntercom(equipaId: String): String {
        // Segue o `fromSessionId` do vínculo aceite com menor id; sem vínculo, cai para a própria equipa.
        val links = raceSessionRepository.links(equipaId).getOrNull() ?: return equipaId
        // Example: accepted links with ids 3 (from "A") and 5 (from "B") give "A". If "A" were
        // blank, or no link were accepted, the team id itself is returned; a failed lookup also
        // returns the team id.
        return links
            .filter { it.status.equals("accepted", ignoreCase = true) }
            .minByOrNull { it.id }
            ?.fromSessionId
            ?.takeIf { it.isNotBlank() }
            ?: equipaId
    }

    /**
     * With the list loaded and a selection made, the cached entry is used; an id missing from the
     * cache returns null and no reload happens. Otherwise a full refresh that may start a session
     * runs. A non-active session is started, swapped into the list, selected and persisted.
     */
    private suspend fun prepareSelectedTeamForIntercom(): RaceSession? {
        val selectedId = _form.value.selectedSessionId
        val session = if (sessionsLoaded && !selectedId.isNullOrBlank()) {
            _sessions.value.firstOrNull { it.id == selectedId }
        } else {
            refreshSessionsForIntercom(startDraft = true)
        } ?: return null
        if (session.isActive) return session
        // A failed start throws, and `joinBackend` turns that into a form message.
        val started = raceSessionRepository.start(session.id).getOrThrow()
        _sessions.value = _sessions.value.map { if (it.id == started.id) started else it }
        _form.update { it.copy(selectedSessionId = started.id) }
        settingsRepository.setActiveTeamSessionId(started.id)
        return started
    }

    private suspend fun refreshSessionsForIntercom(startDraft: Boolean): RaceSession? {
        // Auth is restored before the list is requested.
        authRepository.restoreSession()
        val preferredSessionId = settingsRepository.currentSettings().activeTeamSessionId
        return runCatching {
            // Cancelled sessions are dropped and the rest are ordered active first, then newest first
            // by createdAt.
            val sessions = raceSessionRepository.list()
                .getOrThrow()
                .filterNot { it.status == "cancelled" }
                .sortedByDescending { it.createdAt }
                .sortedWith(ActiveFirstComparator())
            _sessions.value = sessions
            sessionsLoaded = true
            // Selection order: this visit's pick if it is still listed, then the stored preferred
            // id, then the only session, then the first active one, then the first one. Example:
            // no pick this visit, preferred "b" listed, so "b" is chosen.
            val selected = _form.value.selectedSessionId
                ?.takeIf { selectedId -> userSelectedSessionThisVisit && sessions.any { it.id == selectedId } }
                ?.let { selectedId -> sessions.firstOrNull { it.id == selectedId } }
                ?: preferredSessionId?.let { preferredId -> sessions.firstOrNull { it.id == preferredId } }
                ?: sessions.singleOrNull()
                ?: sessions.firstOrNull { it.isActive }
                ?: sessions.firstOrNull()
            // Persists the chosen id and returns the member role, which can be null; the form's
            // existing role is kept in that case.
            val role = selected?.let {
                settingsRepository.setActiveTeamSessionId(it.id)
                syncRoleForTeam(it.id)
            }
            // With no session selected, the "no teams" message is set and the selection is
            // cleared.
            _form.update {
                it.copy(
                    role = role ?: it.role,
                    selectedSessionId = selected?.id,
                    message = if (selected == null) textosDeFora("intercom.sem_equipas_para_ligar") else null,
                )
            }
            // A non-active session is started only when `startDraft` is true, and the started copy
            // replaces it in the list and the form.
            if (!startDraft || selected == null || selected.isActive) {
                selected
            } else {
                selected.let {
                    val started = raceSessionRepository.start(it.id).getOrThrow()
                    _sessions.value = sessions.map { session ->
                        if (session.id == started.id) started else session
                    }
                    settingsRepository.setActiveTeamSessionId(started.id)
                    _form.update { current -> current.copy(selectedSessionId = started.id, message = null) }
                    started
                }
            }
        }.getOrElse { error ->
            sessionsLoaded = false
            // On any failure, including a failed start, `sessionsLoaded` is cleared above so the
            // next join loads the list again. The error text is shown and null is returned.
            _form.update {
                it.copy(message = error.message ?: textosDeFora("intercom.nao_foi_possivel_carregar_sessoes"))
            }
            null
        }
    }

    /**
     * Returns null, leaving the form unchanged, when there is no auth session or user, the member
     * lookup fails, the user is not a member, or the member has no role.
     */
    private suspend fun syncRoleForTeam(sessionId: String): IntercomRole? {
        val session = authRepository.session.value ?: return null
        val userId = session.user?.id ?: return null
        val member = raceSessionRepository.members(sessionId)
            .getOrNull()
            ?.firstOrNull { it.userId == userId }
            ?: return null
        val role = member.role?.toIntercomRole() ?: return null
        _form.update { it.copy(role = role) }
        return role
    }

    /**
     * A one-to-one mapping of the form role to the backend role enum.
     */
    private fun backendRoleFor(): RaceSessionRole = when (_form.value.role) {
        IntercomRole.PILOT -> RaceSessionRole.PILOT
        IntercomRole.COACH -> RaceSessionRole.COACH
        IntercomRole.MECHANIC -> RaceSessionRole.MECHANIC
        IntercomRole.SPOTTER -> RaceSessionRole.SPOTTER
        IntercomRole.AUDIENCE -> RaceSessionRole.AUDIENCE
    }

    /**
     * The join parameters go to the service as extras on an explicit Intent with the join action,
     * and the role is passed by its enum name.
     */
    private fun startIntercomService(url: String, token: String, role: IntercomRole) {
        val intent = Intent(context, PitwallForegroundService::class.java).apply {
            action = "com.elbevo.coach.action.INTERCOM_JOIN"
            putExtra("intercomUrl", url)
            putExtra("intercomToken", token)
            putExtra("intercomRole", role.name)
        }
        ContextCompat.startForegroundService(context, intent)
    }

    /**
     * Leaving sends the leave action through the same service start call, with no extras.
     */
    fun leave() {
        val intent = Intent(context, PitwallForegroundService::class.java).apply {
            action = "com.elbevo.coach.action.INTERCOM_LEAVE"
        }
        ContextCompat.startForegroundService(context, intent)
    }

    /**
     * These three pass straight through to the engine.
     */
    fun setMicEnabled(enabled: Boolean) = intercomEngine.setMicEnabled(enabled)
    fun setSpeakerphone(enabled: Boolean) = intercomEngine.setSpeakerphone(enabled)
    fun selectOutput(name: String) = intercomEngine.selectOutput(name)
}
