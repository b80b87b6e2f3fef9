/*
 * Keeps one LiveKit voice-and-data room alive for the team intercom, turning connect and
 * disconnect calls, microphone toggles and room events into a single observable IntercomState.
 * Every room is opened by openRoom and closed by teardown, and each teardown or open bumps
 * connectionGeneration, so event collectors from an older room stop acting once a newer one
 * exists. The stored URL, token, expiry, room name and role are filled in by connect and
 * refreshCredentials; scheduleReconnect and scheduleTokenRefresh read them later to reopen the
 * room or renew the token in the background. micRequested and micMutedByUser carry the user's
 * microphone choice across reconnects, and leftOnPurpose, set only by disconnect, stops all
 * background retries.
 */
package com.elbevo.coach.intercom

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import com.elbevo.coach.auth.AuthRepository
import com.elbevo.coach.data.local.AppLanguage
import com.elbevo.coach.data.local.SettingsRepository
import com.elbevo.coach.engine.RaceAudioEngine
import com.elbevo.coach.i18n.TextosDeFora
import com.elbevo.coach.session.RaceSessionRepository
import com.elbevo.coach.session.RaceSessionRole
import dagger.hilt.android.qualifiers.ApplicationContext
import io.livekit.android.AudioOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.Track
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient

/**
 * Intercomunicador do Pitwall: uma sala LiveKit em que a equipa fala e troca
 * dados. Reconecta sozinho, renova o token antes de caducar e repõe o
 * microfone no estado em que o utilizador o deixou.
 */
@Singleton
class IntercomEngine @Inject constructor(
    @ApplicationContext private val context: Context,
    private val audioRouter: IntercomAudioRouter,
    private val okHttpClient: OkHttpClient,
    internal val audioEngine: RaceAudioEngine,
    private val settingsRepository: SettingsRepository,
    private val raceSessionRepository: RaceSessionRepository,
    private val authRepository: AuthRepository,
    internal val textosDeFora: TextosDeFora = TextosDeFora(SettingsRepository())
) {
    /**
     * A SupervisorJob keeps one failed child, such as a send or a reconnect loop, from cancelling
     * the settings collector or the other jobs; nothing in this class cancels the scope itself.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Internal so collaborators in the same module can update it; every change in this class goes
     * through update or a whole new IntercomState.
     */
    internal val _state = MutableStateFlow(IntercomState())
    val state: StateFlow<IntercomState> = _state.asStateFlow()

    /**
     * Passed straight through from the router so the UI can list outputs without depending on the
     * router itself.
     */
    val outputDevices: StateFlow<List<String>> = audioRouter.outputDevices

    /**
     * True only while the room has actually accepted the microphone, which can differ from
     * micRequested when enabling failed or there is no room.
     */
    internal val _micSessionActive = MutableStateFlow(false)
    val micSessionActive: StateFlow<Boolean> = _micSessionActive.asStateFlow()

    /** Dados que os outros participantes mandaram para a sala. */
    internal val _incomingData = MutableSharedFlow<DadoRecebido>(extraBufferCapacity = 32)
    /**
     * With no replay and a 32-slot extra buffer, a message that arrives while nobody is collecting
     * is dropped rather than kept for later subscribers.
     */
    val incomingData: SharedFlow<DadoRecebido> = _incomingData.asSharedFlow()

    /**
     * Replaced on every openRoom and set to null by teardown, so a null here means no room is open
     * or the last attempt failed.
     */
    internal var room: Room? = null
    /**
     * Each job handle is cancelled and cleared by its owner before a new one starts, so at most
     * one of each kind runs at a time.
     */
    private var eventsJob: Job? = null
    private var outputJob: Job? = null
    private var levelTickerJob: Job? = null
    private var reconnectJob: Job? = null
    private var tokenRefreshJob: Job? = null

    // --- as credenciais da corrida, guardadas para reconectar SOZINHO ------

    @Volatile private var currentUrl: String? = null
    /**
     * The token is a JWT; its payload supplies the expiry and the room name used by isConnectedTo
     * and refreshCredentials.
     */
    @Volatile private var currentToken: String? = null
    /**
     * Milliseconds since the epoch, or 0 when the token has no readable exp, in which case the
     * refresh loop stops at once.
     */
    @Volatile private var currentTokenExpiryMs: Long = 0L
    @Volatile private var currentRoomName: String? = null
    /**
     * AUDIENCE until the first connect; it is only reused as the role for background reopens.
     */
    @Volatile private var currentRole: IntercomRole = IntercomRole.AUDIENCE

    /** Intenção de falar, exactamente como foi pedida. Sobrevive às
     *  reconnects: sem isto, uma falha de rede fechava o microfone. */
    @Volatile internal var micRequested = false

    /** O utilizador fechou o microfone; as reconnects não o voltam a abrir. */
    @Volatile internal var micMutedByUser = false

    /** Saiu por vontade (disconnect) — com isto não há tentativas em fundo. */
    @Volatile private var leftOnPurpose = true

    /** Sobe a cada (re)ligação — eventos de salas antigas são ignorados. */
    @Volatile internal var connectionGeneration = 0

    internal var currentLanguage = AppLanguage.PT

    /**
     * Collects settings for the engine's whole lifetime on the shared scope, starting as soon as
     * the singleton is built.
     */
    init {
        scope.launch {
            settingsRepository.settings.collect(LanguageCollector(this@IntercomEngine))
        }
    }

    /**
     * Liga à sala e, se o papel pedir, publica o microfone. Idempotente:
     * para a mesma sala já ligada só actualiza o microfone (e o papel).
     * Lança a sério se o microfone foi pedido sem permissão concedida.
     */
    suspend fun connect(url: String, token: String, role: IntercomRole, enableMicrophone: Boolean = true) {
        // The microphone is only wanted when the caller asks for it and the role is allowed to
        // publish audio; an AUDIENCE-type role yields false even with enableMicrophone true.
        val wantsMic = enableMicrophone && role.canPublishAudio

        // Same server and same room name read from the new token counts as already connected, so a
        // fresh token for that room refreshes credentials without dropping audio.
        if (isConnectedTo(url, roomNameFromToken(token))) {
            // An explicit connect replaces any background retry loop and re-enables automatic
            // reconnects.
            cancelReconnect()
            leftOnPurpose = false
            currentUrl = url
            currentToken = token
            currentTokenExpiryMs = expiryFromToken(token)
            currentRole = role
            scheduleTokenRefresh()
            // Only a change from not-wanting to wanting the microphone promotes it; a request
            // without a microphone on an already connected room leaves the microphone as it is and
            // only updates the role.
            if (wantsMic && !micRequested) {
                if (!hasMicrophonePermission()) throw IllegalStateException(textosDeFora("intercom.permissao_record_audio_falta"))
                promoteMicrophone(role)
            } else {
                _state.update { it.copy(role = role) }
            }
            return
        }
        // The permission is checked before teardown, so a refused request fails without closing a
        // room that is already open.
        if (wantsMic && !hasMicrophonePermission()) {
            _state.value = IntercomState(connection = IntercomConnection.DISCONNECTED, role = role)
            throw IllegalStateException(textosDeFora("intercom.permissao_record_audio_falta"))
        }
        cancelReconnect()
        leftOnPurpose = false
        // A new room starts with the user's earlier mute forgotten, unlike a background reopen,
        // which keeps it.
        micMutedByUser = false
        // resuming = false makes openRoom stop audio and reset the state before opening.
        openRoom(url, token, role, wantsMic, resuming = false)
    }

    /**
     * O ÚNICO sítio que abre a sala, para que a primeira ligação e as que se
     * seguem façam exactamente a mesma coisa.
     */
    private suspend fun openRoom(
        url: String,
        token: String,
        role: IntercomRole,
        wantsMic: Boolean,
        resuming: Boolean
    ) {
        // Ao retomar, mantém-se o estado e o áudio.
        teardown(fullStop = !resuming, stopAudio = !resuming)
        // teardown already bumped the generation; bumping again gives this room a number no
        // earlier collector holds, and the local copy is what observeRoom compares against.
        connectionGeneration++
        val generation = connectionGeneration
        currentUrl = url
        currentToken = token
        currentTokenExpiryMs = expiryFromToken(token)
        currentRoomName = roomNameFromToken(token)
        currentRole = role
        // A background reopen passes the previous micRequested here, so the intent survives
        // repeated failures.
        micRequested = wantsMic
        // A resume keeps participants and other fields and only flags RECONNECTING, while a first
        // connect starts from a clean connecting state.
        if (resuming) {
            _state.update { it.copy(connection = IntercomConnection.RECONNECTING, role = role) }
        } else {
            _state.value = IntercomState.connecting(role).withRequestedMic(wantsMic)
        }

        // On resume the output observer from the previous room is still running, so the router is
        // not started a second time.
        val currentOutput = outputJob
        if (currentOutput?.isActive != true) {
            audioRouter.start()
            observeOutput()
        }

        val newRoom = createRoom()
        room = newRoom
        // The event collector is launched before connect so it is already tagged with this
        // generation when the room starts emitting.
        observeRoom(newRoom, generation)
        try {
            newRoom.connect(url, token)
            // A user mute wins over the requested microphone: with micRequested true and
            // micMutedByUser true, the room opens muted and micEnabled is false.
            val publish = wantsMic && !micMutedByUser
            if (publish) newRoom.localParticipant.setMicrophoneEnabled(true)
            // This records the intent rather than the outcome, so it is true even when the user
            // mute kept the microphone closed.
            _micSessionActive.value = wantsMic
            _state.update { it.copy(connection = IntercomConnection.CONNECTED, role = role, micEnabled = publish) }
            updateRoomState(newRoom)
            startLevelTicker(
                newRoom
            )

            // Restarted for each successful open so the wait is based on the expiry of the token
            // just used.
            scheduleTokenRefresh()
            confirmarIdentidade(sala = newRoom)
            // Only roles that can publish announce themselves to the others over the data channel.
            if (role.canPublishAudio) sendData(CoachRelay.helloJson(role))
        } catch (error: Throwable) {
            // On failure the half-opened room is closed the same way it was opened, the message is
            // kept in engineError and the error is rethrown so scheduleReconnect sees the attempt
            // as failed.
            teardown(fullStop = !resuming, stopAudio = !resuming)
            _state.update { it.copy(engineError = error.message ?: error.toString()) }
            throw error
        }
    }

    /**
     * Confirma que a identidade na sala é a mesma da conta com sessão
     * iniciada; se divergirem, regista um aviso.
     */
    private fun confirmarIdentidade(sala: Room) {
        // The room identity comes from the local participant after connect, while the account id
        // comes from the signed-in session.
        val identityLive = sala.localParticipant.identity?.value
        val identity2 = authRepository.session.value?.user?.id

        // If either side is missing or blank, nothing is logged.
        if (!identity2.isNullOrBlank() && !identityLive.isNullOrBlank()) {
            if (identityLive == identity2) Log.i(
                "PitwallIdent",
                "identidade confirmada: a sala e a conta dizem o mesmo"
            )
            else Log.w(
                "PitwallIdent",
                "identidade DIFERENTE: sala=" + identityLive + " conta=" + identity2 + " — a config de equipa vai ser recusada"
            )
        }
    }

    /**
     * Liga o microfone com a sala já aberta e anuncia-o aos outros.
     */
    private suspend fun promoteMicrophone(role: IntercomRole) {
        // Without an open room this returns without touching any flag.
        val current = room ?: return
        // A thrown error is treated like a refused enable, so the flags below all become false.
        val on = runCatching { current.localParticipant.setMicrophoneEnabled(true) }
            .getOrDefault(
                false
            )
        // micRequested follows the real outcome, so a failed promotion is not retried by a later
        // reconnect.
        micRequested = on
        micMutedByUser = false
        _micSessionActive.value = on
        _state.update { it.copy(role = role, micEnabled = on) }
        // The hello and mic messages are sent only when the microphone really opened.
        if (on) {
            sendData(CoachRelay.helloJson(role))
            sendData(CoachRelay.micJson(false))
        }
    }

    /** Sai da sala de propósito e esquece as credenciais. */
    fun disconnect() {
        // Set first so a Disconnected event that arrives during the async teardown takes the
        // teardown branch instead of scheduling a reconnect.
        leftOnPurpose = true
        cancelReconnect()
        cancelTokenRefresh()
        // Clearing the credentials also stops any reconnect loop that might still read them.
        currentUrl = null
        currentToken = null
        currentTokenExpiryMs = 0L
        currentRoomName = null
        micRequested = false
        micMutedByUser = false
        // Runs asynchronously; disconnect() returns before the room is actually closed.
        // Skipped if a newer connect has already opened a room in the meantime.
        val generation = connectionGeneration
        // Because teardown bumps the generation, a connect that has already opened a newer room
        // makes this saved value stale and the launched teardown is skipped.
        scope.launch { if (generation == connectionGeneration) teardown(fullStop = true, stopAudio = true) }
    }

    /** Derruba a ligação; opcionalmente pára o áudio e repõe o estado. */
    private suspend fun teardown(fullStop: Boolean, stopAudio: Boolean) {
        // Bumped before anything else so events from the room being closed are ignored while it
        // shuts down.
        connectionGeneration++
        cancelTokenRefresh()
        levelTickerJob?.cancel()
        levelTickerJob = null
        eventsJob?.cancel()
        eventsJob = null
        // Each step is wrapped on its own so a failure to mute or disconnect does not stop the
        // release and the reset that follow.
        runCatching { room?.localParticipant?.setMicrophoneEnabled(false) }
        runCatching { room?.disconnect() }
        runCatching { room?.release() }
        room = null
        _micSessionActive.value = false
        // Audio output is kept across resumes and stopped only on a full stop, so routing does not
        // flap during reconnects.
        if (stopAudio) {
            outputJob?.cancel()
            outputJob = null
            audioRouter.stop()
        }
        // A full stop resets to the default IntercomState, dropping participants, role and any
        // engineError.
        if (fullStop) _state.value = IntercomState()
    }

    /**
     * The role check reads the state's role, so a role that cannot publish is forced to micEnabled
     * false without touching the room.
     */
    fun setMicEnabled(enabled: Boolean) {
        if (!_state.value.role.canPublishAudio) {
            _state.update { it.copy(micEnabled = false) }
            return
        }
        scope.launch {
            // With no room the choice is only stored, and openRoom applies it on the next
            // background reopen through micRequested and micMutedByUser.
            if (room == null) {
                micRequested = enabled
                micMutedByUser = !enabled
                _micSessionActive.value = false
                _state.update { it.copy(micEnabled = false) }
                return@launch
            }
            // A denied permission leaves micRequested and micMutedByUser unchanged and only shows
            // the microphone as off.
            if (enabled && !hasMicrophonePermission()) {
                _state.update { it.copy(micEnabled = false) }
                return@launch
            }
            // The flags are set before the call, so even a failed enable is retried by the next
            // Reconnected event.
            micRequested = enabled
            micMutedByUser = !enabled
            runCatching { room?.localParticipant?.setMicrophoneEnabled(enabled) }
                .onSuccess {
                    _micSessionActive.value = enabled
                    _state.update { it.copy(micEnabled = enabled) }
                }
                .onFailure {
                    _micSessionActive.value = false
                    _state.update { it.copy(micEnabled = false) }
                }
        }
    }

    /**
     * The state flag is set even though the router's result is not checked, so it reflects the
     * request.
     */
    fun setSpeakerphone(enabled: Boolean) {
        audioRouter.setSpeakerphone(enabled)
        _state.update { it.copy(speakerOn = enabled) }
    }

    fun selectOutput(name: String) {
        audioRouter.selectOutput(name)
    }

    /**
     * Envia um dado para a sala, de forma fiável, no tópico do intercom.
     * Sem sala aberta não faz nada.
     */
    fun sendData(json: String) {
        // The string is encoded before launching, so later changes by the caller cannot affect the
        // bytes sent.
        val payload = json.encodeToByteArray()
        scope.launch {
            runCatching {
                // No room means the send is dropped silently; publish errors are swallowed by
                // runCatching.
                val currentRoom = room ?: return@launch
                currentRoom.localParticipant.publishData(
                    payload,
                    DataPublishReliability.RELIABLE,
                    DATA_TOPIC
                )
            }
        }
    }

    // ── interior do motor ────────────────────────────────────────────────────

    private fun createRoom(): Room = LiveKit.create(
        appContext = context,
        options = RoomOptions(
            adaptiveStream = false,
            dynacast = false,
            audioTrackCaptureDefaults = LocalAudioTrackOptions(true, true, true, true, false),
            audioTrackPublishDefaults = AudioTrackPublishDefaults(
                audioBitrate = AUDIO_BITRATE_BPS,
                dtx = true,
                red = true
            )
        ),
        overrides = LiveKitOverrides(
            okHttpClient = okHttpClient,
            audioOptions = AudioOptions(
                // A rota de áudio é gerida pelo [audioRouter].
                audioHandler = audioRouter.handler
            )
        )
    )

    /**
     * The job is kept in outputJob, whose liveness openRoom checks before starting the router
     * again.
     */
    private fun observeOutput() {
        outputJob = scope.launch {
            audioRouter.outputDevice.collect(OutputCollector(this@IntercomEngine))
        }
    }

    /** Fotografa a sala periodicamente para actualizar níveis e locutores. */
    private fun startLevelTicker(room: Room) {
        // Cancelling first keeps a single ticker, always bound to the newest room.
        levelTickerJob?.cancel()
        levelTickerJob = scope.launch { runLevelTicker(room) }
    }

    // ── eventos da sala ──────────────────────────────────────────────────────

    private fun observeRoom(room: Room, generation: Int) {
        // Collection runs until teardown cancels eventsJob, and every branch below first passes
        // the generation check.
        eventsJob = scope.launch {
            room.events.collect { event ->
                // Eventos de uma sala antiga são ignorados.
                if (generation != connectionGeneration) return@collect
                when (event) {
                    is RoomEvent.FailedToConnect -> {
                        // A failed first connection closes everything, state included, without
                        // scheduling a retry.
                        teardown(fullStop = true, stopAudio = true)
                    }

                    is RoomEvent.Reconnecting -> {
                        // LiveKit's own reconnect in progress: the microphone and incoming-audio
                        // fields are cleared while the participant list is kept.
                        _state.update {
                            it.copy(
                                connection = IntercomConnection.RECONNECTING,
                                micEnabled = false,
                                incomingAudioLevel = 0f,
                                isReceivingAudio = false,
                                activeSpeakerName = null,
                            )
                        }
                    }

                    is RoomEvent.Reconnected -> {
                        // Repõe o microfone só se o utilizador o queria aberto.
                        val micOn = micRequested && !micMutedByUser
                        // Example: micRequested true and micMutedByUser false reopen the
                        // microphone; after a user mute the room reconnects silent and only the
                        // connection flag returns to CONNECTED.
                        if (micOn) {
                            runCatching { room.localParticipant.setMicrophoneEnabled(true) }
                                .onSuccess { micOn ->
                                    _micSessionActive.value = micOn
                                    _state.update {
                                        it.copy(
                                            connection = IntercomConnection.CONNECTED,
                                            micEnabled = micOn
                                        )
                                    }
                                }
                                .onFailure {
                                    _micSessionActive.value = false
                                    _state.update {
                                        it.copy(
                                            connection = IntercomConnection.CONNECTED,
                                            micEnabled = false
                                        )
                                    }
                                }
                        } else {
                            _state.update { it.copy(connection = IntercomConnection.CONNECTED) }
                        }
                        // Rebuilt after either branch, because participants may have changed while
                        // the link was down.
                        updateRoomState(room)
                    }

                    is RoomEvent.Disconnected -> {
                        // Example: a network drop with credentials stored and no disconnect call
                        // goes to scheduleReconnect; after disconnect, leftOnPurpose is true and
                        // the room is simply torn down.
                        when {
                            leftOnPurpose -> teardown(fullStop = true, stopAudio = true)
                            currentUrl != null && currentToken != null -> scheduleReconnect()
                            else -> teardown(fullStop = true, stopAudio = true)
                        }
                    }

                    // Joins and leaves are announced by voice; the rest rebuild the state.
                    is RoomEvent.Connected,
                    is RoomEvent.ParticipantNameChanged,
                    is RoomEvent.ParticipantConnected,
                    is RoomEvent.ParticipantDisconnected -> RoomEventCollector(generation, this@IntercomEngine, room).emit(event)

                    is RoomEvent.TrackPublished,
                    is RoomEvent.TrackUnpublished,
                    is RoomEvent.TrackSubscribed,
                    is RoomEvent.TrackUnsubscribed,
                    is RoomEvent.TrackMuted,
                    is RoomEvent.TrackUnmuted,
                    is RoomEvent.ActiveSpeakersChanged,
                    is RoomEvent.ParticipantMetadataChanged -> updateRoomState(room)

                    is RoomEvent.DataReceived -> {
                        // Data without a sender identity is dropped.
                        val sender = event.participant?.identity?.value ?: return@collect
                        // The payload is decoded as UTF-8 and suspends only if subscribers fall
                        // behind the 32-message buffer.
                        _incomingData.emit(DadoRecebido(sender, event.data.decodeToString()))
                    }

                    else -> Unit
                }
            }
        }
    }

    /**
     * Recompõe o quadro participantes+estado a partir da sala.
     */
    internal fun updateRoomState(room: Room, extra: (IntercomState) -> IntercomState = { it }) {
        // Only remote participants feed the incoming level, since the local microphone is not
        // something being received.
        val remote = room.remoteParticipants.values
        // Each level is clamped to 0..1 and the loudest is used: remote levels 0.4 and 0.01 give
        // 0.4, and no remote participants give 0.
        val remoteLevel = remote.maxOfOrNull { it.audioLevel.coerceIn(0f, 1f) } ?: 0f
        val activeSpeaker = remote.any { it.isSpeaking }
        // The first speaking participant's non-blank name, or else its identity, becomes
        // activeSpeakerName.
        val leadSpeaker = remote.firstOrNull { it.isSpeaking }?.let {
            it.name?.takeIf { name -> name.isNotBlank() } ?: it.identity?.value
        }
        // Sem nível medido mas com alguém a falar, mostra-se um nível fixo.
        val displayLevel = when {
            // Levels at or below 0.02 count as silence: a level of 0.01 with someone speaking
            // shows 0.65, and with nobody speaking shows 0.
            remoteLevel > 0.02f -> remoteLevel
            activeSpeaker -> 0.65f
            else -> 0f
        }
        val local = toIntercomParticipant(room.localParticipant, isLocal = true, incomingLevel = displayLevel)
        val others = remote.map { toIntercomParticipant(it, isLocal = false, incomingLevel = displayLevel) }
        // extra is applied inside the same atomic update, so a caller can change other fields
        // together with the participant rebuild.
        _state.update { state ->
            extra(state).copy(
                participants = (listOf(local) + others).sortedBy { it.role.ordinal },
                incomingAudioLevel = displayLevel,
                isReceivingAudio = activeSpeaker || displayLevel > 0.02f,
                activeSpeakerName = leadSpeaker
            )
        }
    }

    private fun snapshotParticipants(room: Room): List<Participant> {
        val remote = room.remoteParticipants.values
        val remoteLevel = remote.maxOfOrNull { it.audioLevel.coerceIn(0f, 1f) } ?: 0f
        val activeSpeaker = remote.any { it.isSpeaking }
        val displayLevel = when {
            remoteLevel > 0.02f -> remoteLevel
            activeSpeaker -> 0.65f
            else -> 0f
        }
        val local = toIntercomParticipant(room.localParticipant, isLocal = true, incomingLevel = displayLevel)
        val others = remote.map { toIntercomParticipant(it, isLocal = false, incomingLevel = displayLevel) }
        return (listOf(local) + others).sortedBy { it.role.ordinal }
    }

    private fun toIntercomParticipant(
        participant: io.livekit.android.room.participant.Participant,
        isLocal: Boolean,
        incomingLevel: Float = 0f
    ): Participant {
        // A missing identity becomes an empty string, later replaced by the participant sid in the
        // result.
        val identity = participant.identity?.value.orEmpty()
        // The display name falls back from name to identity and then to a localised text that
        // differs for the local and remote participant.
        val displayName = participant.name?.takeIf { it.isNotBlank() } ?: identity.ifBlank {
            if (isLocal) textosDeFora("intercom.texto") else textosDeFora("intercom.participante")
        }
        // The role comes from metadata when present, otherwise from the display name.
        val role = roleFrom(participant.metadata, displayName)
        // A audiência não publica microfone: usa o nível recebido da sala.
        val audience = role == IntercomRole.AUDIENCE
        val micTrack = if (!audience) participant.getTrackPublication(Track.Source.MICROPHONE) else null
        // A missing microphone publication counts as muted, as does every AUDIENCE participant,
        // since no publication is looked up for them.
        val muted = micTrack?.muted != false
        // An audience participant is shown with the room-wide incoming level, so it appears to be
        // speaking whenever that level is above 0.02.
        val speaking = if (audience) incomingLevel > 0.02f else participant.isSpeaking
        val audioLevel = if (audience) incomingLevel else participant.audioLevel.coerceIn(0f, 1f)
        return Participant(
            identity = identity.ifBlank { participant.sid.value },
            name = displayName,
            role = role,
            speaking = speaking,
            micMuted = muted,
            audioLevel = audioLevel
        )
    }

    private fun roleFrom(metadata: String?, fallbackName: String?): IntercomRole {
        if (!metadata.isNullOrBlank()) {
            // Metadata of the form {"role": "..."} yields the role string; any parse failure or
            // missing key yields null.
            val roleName = runCatching {
                (Json.parseToJsonElement(metadata).jsonObject["role"] as? JsonPrimitive)?.content
            }.getOrNull()
            // When no role field could be read, the whole metadata string is handed to parse
            // instead.
            return IntercomRole.parse(roleName ?: metadata)
        }
        return IntercomRole.parse(fallbackName)
    }

    /**
     * Checked at the moment of each call, so a permission granted after launch is picked up by the
     * next connect or toggle.
     */
    internal fun hasMicrophonePermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    // ── reconnect sozinho ────────────────────────────────────────────────────

    /**
     * Tenta voltar à sala com as credenciais guardadas, com backoff
     * exponencial; a partir da terceira tentativa renova as credenciais.
     * Não faz nada se a saída foi de propósito.
     */
    internal fun scheduleReconnect() {
        // All three guards make extra calls harmless: no loop after an intentional exit, without
        // credentials, or while a loop is already running.
        if (leftOnPurpose) return
        if (currentUrl == null || currentToken == null) return
        if (reconnectJob?.isActive == true) return

        // Participants are cleared here, unlike the Reconnecting event, because the room will be
        // reopened from scratch.
        _state.update {
            it.copy(
                connection = IntercomConnection.RECONNECTING,
                micEnabled = false,
                participants = emptyList(),
                incomingAudioLevel = 0f,
                isReceivingAudio = false,
                activeSpeakerName = null,
            )
        }

        // Example: attempts wait 1, 2, 4, 8, 16 and then 30 seconds each; from the third attempt
        // on, credentials are refreshed before trying.
        reconnectJob = scope.launch {
            var delayMs = RECONNECT_FIRST_DELAY_MS
            var attempt = 0
            while (isActive && !leftOnPurpose) {
                delay(delayMs)
                if (!isActive || leftOnPurpose) return@launch
                // A failed refresh is ignored and the attempt goes ahead with whatever credentials
                // are stored.
                attempt++
                if (attempt >= RECONNECT_TOKEN_REFRESH_AFTER) refreshCredentials()

                // Read after the refresh, so a renewed token and URL are used straight away.
                val url = currentUrl ?: return@launch
                val token = currentToken ?: return@launch
                // openRoom rethrows on failure, and runCatching turns that into false so the loop
                // keeps going.
                val reconnected = runCatching {
                    val role = currentRole
                    val wantsMic = micRequested
                    openRoom(url, token, role, wantsMic, resuming = true)
                }.isSuccess
                if (reconnected) return@launch
                // Doubling stops at RECONNECT_MAX_DELAY_MS, so the wait never grows beyond 30
                // seconds.
                delayMs = (delayMs * 2).coerceAtMost(RECONNECT_MAX_DELAY_MS)
            }
        }
    }

    private fun cancelReconnect() {
        reconnectJob?.cancel()
        reconnectJob = null
    }

    // ── token novo antes de cair ─────────────────────────────────────────────

    /**
     * Renova as credenciais a ~75 % da validade do token (nunca antes de um
     * minuto); se falhar, tenta de novo um minuto depois.
     */
    private fun scheduleTokenRefresh() {
        // Any earlier loop is replaced, so only one refresh schedule exists at a time.
        tokenRefreshJob?.cancel()
        tokenRefreshJob = scope.launch {
            while (isActive && !leftOnPurpose) {
                // An expiry of 0, meaning an unreadable token, ends the loop without scheduling
                // anything.
                val expiry = currentTokenExpiryMs.takeIf { it > 0 } ?: return@launch
                // Example: 60 minutes left gives a wait of 45 minutes; 40 seconds left, or an
                // expiry already past, is raised to the one-minute floor.
                val waitMs = ((expiry - System.currentTimeMillis()) * TOKEN_REFRESH_PERCENT / 100)
                    .coerceAtLeast(TOKEN_REFRESH_MIN_DELAY_MS)
                delay(waitMs)
                if (!isActive || leftOnPurpose) return@launch
                // While a reconnect loop runs, refreshing is left to it, and this loop only waits
                // the retry delay.
                val reconnecting = reconnectJob?.isActive == true
                // After a successful refresh the loop recomputes the wait from the new expiry; the
                // new token is only stored and is used by later opens, not applied to the current
                // room.
                if (!reconnecting && refreshCredentials()) continue
                delay(TOKEN_REFRESH_RETRY_DELAY_MS)
            }
        }
    }

    private fun cancelTokenRefresh() {
        tokenRefreshJob?.cancel()
        tokenRefreshJob = null
    }

    /**
     * Pede ao servidor um token LiveKit novo para a sessão actual e guarda-o.
     * Devolve false se não houver sessão ou se o pedido falhar.
     */
    private suspend fun refreshCredentials(): Boolean = runCatching {
        // The session is restored first so a token request is only made when someone is signed in.
        authRepository.restoreSession()
        authRepository.session.value ?: return@runCatching false

        // The session id comes from the stored room name, and if that cannot be derived, from the
        // active team session in settings.
        val sessionId = sessionIdFromRoomName(currentRoomName)
            ?: settingsRepository.currentSettings().activeTeamSessionId
            ?: return@runCatching false

        // Any failure of the token request, and any exception in this block, makes the result
        // false without changing the stored credentials.
        val credentials = raceSessionRepository.liveKitToken(sessionId, null).getOrNull()
            ?: return@runCatching false

        currentUrl = credentials.url
        currentToken = credentials.livekitToken
        currentTokenExpiryMs = expiryFromToken(credentials.livekitToken)
        // The room name inside the new token wins over the one the server reports separately.
        currentRoomName =
            roomNameFromToken(credentials.livekitToken) ?: credentials.roomName
        // A response without a role is treated as COACH.
        currentRole = (credentials.role ?: RaceSessionRole.COACH).toIntercomRole()
        true
    }.getOrDefault(false)

    // ── quem somos nós? ──────────────────────────────────────────────────────

    /** Já está ligado a esta sala, neste servidor? */
    private fun isConnectedTo(url: String, roomName: String?): Boolean {
        // Only a room in the CONNECTED state counts; a room that is still connecting or
        // reconnecting leads to a fresh open.
        val existing = room ?: return false
        if (existing.state != Room.State.CONNECTED) return false
        if (currentUrl != url) return false
        val currentName = currentRoomName ?: return false
        // An unreadable room name in the new token never matches, so such a token always reopens
        // the room.
        return roomName != null && roomName == currentName
    }

    /** Lê o payload do JWT (sem validar a assinatura). */
    private fun tokenPayload(token: String): JsonObject? = runCatching {
        // A JWT has three dot-separated parts; the second is the payload, and a token without it
        // yields null.
        val payload = token.split('.').getOrNull(1) ?: return null
        // The payload uses URL-safe base64 without padding, hence these flags.
        val bytes = Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        Json.parseToJsonElement(bytes.decodeToString()).jsonObject
    }.getOrNull()

    /**
     * Reads video.room from the payload; any missing or mistyped field yields null.
     */
    private fun roomNameFromToken(token: String): String? = runCatching {
        val payload = tokenPayload(token) ?: return null
        val video = payload["video"] as? JsonObject
        (video?.get("room") as? JsonPrimitive)?.content
    }.getOrNull()

    /**
     * exp is in seconds and is converted to milliseconds, so exp 3600 becomes 3,600,000; a missing
     * or non-numeric exp gives 0.
     */
    private fun expiryFromToken(token: String): Long = runCatching {
        val payload = tokenPayload(token) ?: return 0L
        val seconds = (payload["exp"] as? JsonPrimitive)?.content?.toDoubleOrNull() ?: return 0L
        (seconds * 1000).toLong()
    }.getOrDefault(0L)

    /**
     * Example: "pitwall_race_abc" gives "abc"; a name without the prefix is left unchanged and so
     * rejected, and a name equal to the prefix gives a blank id and is also rejected.
     */
    private fun sessionIdFromRoomName(roomName: String?): String? = roomName
        ?.removePrefix(ROOM_NAME_PREFIX)
        ?.takeIf { it.isNotBlank() && it != roomName }

    companion object {
        /** Tópico dos dados do intercom. */
        private const val DATA_TOPIC = "pitwall-coach"

        /**
         * Starting wait of the reconnect backoff, doubled after each failed attempt.
         */
        private const val RECONNECT_FIRST_DELAY_MS = 1_000L
        private const val RECONNECT_MAX_DELAY_MS = 30_000L

        /** A partir desta tentativa, o reconnect renova as credenciais. */
        private const val RECONNECT_TOKEN_REFRESH_AFTER = 3

        /**
         * Percentage of the remaining token lifetime to wait before refreshing, applied by integer
         * division on milliseconds.
         */
        private const val TOKEN_REFRESH_PERCENT = 75L
        /**
         * Floor for the refresh wait, so a short-lived or expired token is not requested again in
         * a tight loop.
         */
        private const val TOKEN_REFRESH_MIN_DELAY_MS = 60_000L
        private const val TOKEN_REFRESH_RETRY_DELAY_MS = 60_000L
        /**
         * Stripped by sessionIdFromRoomName to turn a room name back into a session id.
         */
        private const val ROOM_NAME_PREFIX = "pitwall_race_"

        /**
         * Bits per second for the published microphone track.
         */
        private const val AUDIO_BITRATE_BPS = 24_000
    }
}
