/*
 * Runs live timing as a foreground service. onCreate posts the notification. onStartCommand either
 * joins or leaves the intercom, or starts a live run. startLive cancels any earlier run and builds
 * a fresh set of engines, then launches one job in the shared scope. That job feeds in settings,
 * drains coach analyses, serves refresh requests and collects the source stream. Each snapshot
 * reaches the engines and the voice through onStartCommandHandleSnapshot. The liveJob,
 * intercomJob, currentSessionName and the Ref holders are the state these coroutines share.
 */
package com.elbevo.coach.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.elbevo.coach.R
import com.elbevo.coach.auth.AuthRepository
import com.elbevo.coach.data.local.AppLanguage
import com.elbevo.coach.data.local.AppSettings
import com.elbevo.coach.data.local.SettingsRepository
import com.elbevo.coach.data.remote.DemoLiveTimingSource
import com.elbevo.coach.data.remote.DemoRaceSource
import com.elbevo.coach.data.remote.ElbeVoLiveTimingSource
import com.elbevo.coach.data.remote.ElbeVoWebSocketClient
import com.elbevo.coach.data.remote.EventIds
import com.elbevo.coach.data.remote.EventSource
import com.elbevo.coach.data.remote.LiveEvent
import com.elbevo.coach.data.remote.everlaps.EverlapsLiveClient
import com.elbevo.coach.data.remote.everlaps.EverlapsPortalApi
import com.elbevo.coach.data.remote.liverc.LiveRcLiveClient
import com.elbevo.coach.data.remote.liverc.LiveRcPortalApi
import com.elbevo.coach.data.repository.ConnectionState
import com.elbevo.coach.data.repository.LapRepository
import com.elbevo.coach.data.repository.LiveTelemetryRepository
import com.elbevo.coach.domain.model.CoachAnalysis
import com.elbevo.coach.domain.model.RaceSnapshot
import com.elbevo.coach.engine.FocoDoPiloto
import com.elbevo.coach.engine.FollowAnnouncer
import com.elbevo.coach.engine.FollowConfig
import com.elbevo.coach.engine.FollowMode
import com.elbevo.coach.engine.LiveAlertsEngine
import com.elbevo.coach.engine.RaceAudioEngine
import com.elbevo.coach.engine.RaceCoachEngine
import com.elbevo.coach.engine.followPhrase
import com.elbevo.coach.engine.followSessionPhrase
import com.elbevo.coach.i18n.TextosDeFora
import com.elbevo.coach.intercom.CoachRelay
import com.elbevo.coach.intercom.IntercomEngine
import com.elbevo.coach.intercom.IntercomRole
import com.elbevo.coach.session.RaceSessionRepository
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * O serviço em primeiro plano das provas ao vivo: liga-se à fonte do evento (ElbeVo, Everlaps
 * "ev-", LiveRC "lrc-" ou a corrida de demonstração), passa cada snapshot ao repositório e aos
 * motores (coach, follow, alertas), fala as frases deles, guarda cada volta, responde aos pedidos
 * de refresh e segura a intercom.
 *
 * Arranque do live: um Intent sem acção com [EXTRA_EVENT_ID] (obrigatório), [EXTRA_PILOT_NAME] e
 * [EXTRA_TRANSPONDER] (o piloto acompanhado) e [EXTRA_SPECTATOR]. Intercom: [ACTION_INTERCOM_JOIN]
 * (extras intercomUrl, intercomToken, intercomRole) e [ACTION_INTERCOM_LEAVE].
 */
@AndroidEntryPoint(Service::class)
class PitwallForegroundService : Hilt_PitwallForegroundService() {

    /**
     * Hilt sets these fields before onCreate's body runs, and reading a lateinit property before
     * it is set throws UninitializedPropertyAccessException.
     */
    @Inject lateinit var audioEngine: RaceAudioEngine
    @Inject lateinit var wsClient: ElbeVoWebSocketClient
    @Inject lateinit var demoRaceSource: DemoRaceSource
    @Inject lateinit var everlapsLiveClient: EverlapsLiveClient
    @Inject lateinit var liveRcPortalApi: LiveRcPortalApi
    @Inject lateinit var liveRcLiveClient: LiveRcLiveClient
    @Inject lateinit var everlapsPortalApi: EverlapsPortalApi
    @Inject lateinit var telemetryRepository: LiveTelemetryRepository
    @Inject lateinit var lapRepository: LapRepository
    @Inject lateinit var settingsRepository: SettingsRepository
    @Inject lateinit var intercomEngine: IntercomEngine
    @Inject lateinit var coachRelay: CoachRelay
    @Inject lateinit var authRepository: AuthRepository
    @Inject lateinit var raceSessionRepository: RaceSessionRepository
    @Inject lateinit var textosDeFora: TextosDeFora

    /** Idioma das frases do coach que seguem pela intercom; vem das definições. */
    var coachLanguage: AppLanguage = AppLanguage.PT
    var followMode: FollowMode = FollowMode.OFF
    /** Acompanha um piloto sem lhe falar: o coach analisa mas fica calado. */
    var spectator: Boolean = false
    /** Manga em curso, com que se guardam as voltas. */
    var currentSessionName: String = ""

    /**
     * With SupervisorJob, a failing child, such as an intercom connect, does not cancel the live
     * job. Cancelling the scope in onDestroy ends every coroutine launched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Holds the latest live run. startLive cancels it before starting another, so a second eventId
     * replaces the first run instead of running beside it.
     */
    private var liveJob: Job? = null
    /**
     * Guards the intercom state collector so that repeated joins start only one.
     */
    private var intercomJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts to it. Creating it again with the
        // same id does not make a duplicate.
        notifications().createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                textosDeFora("servico.pitwall_coach_servico"),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        // Going foreground in onCreate covers every start command, including the intercom-only
        // ones.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification(textosDeFora("servico.espera_dados_live_timing")),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // If the intent is null, nothing is done. An intent with no action and no eventId is
        // ignored, and the service stays in the foreground.
        when (intent?.action) {
            ACTION_INTERCOM_JOIN -> joinIntercom(
                intent.getStringExtra(EXTRA_INTERCOM_URL),
                intent.getStringExtra(EXTRA_INTERCOM_TOKEN),
                IntercomRole.parse(intent.getStringExtra(EXTRA_INTERCOM_ROLE)),
            )
            // The service stops only if no live run was ever started, because liveJob is never
            // reset to null.
            ACTION_INTERCOM_LEAVE -> {
                intercomEngine.disconnect()
                // Sem prova ao vivo o serviço só existia pela intercom.
                if (liveJob == null) stopSelf()
            }
            else -> intent?.getStringExtra(EXTRA_EVENT_ID)?.let { eventId ->
                startLive(
                    eventId,
                    intent.getStringExtra(EXTRA_PILOT_NAME),
                    intent.getStringExtra(EXTRA_TRANSPONDER),
                    intent.getBooleanExtra(EXTRA_SPECTATOR, false),
                    startId,
                )
            }
        }
        // The system will not recreate the service after it kills it, so a live run needs a new
        // start intent.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The scope is cancelled first, which ends the live and intercom coroutines. After that
        // the relay hears that the coach and host are off, and speech stops.
        scope.cancel()
        coachRelay.sendCoachState(false)
        coachRelay.setHost(false)
        audioEngine.stop()
        super.onDestroy()
    }

    /**
     * Posting under the same NOTIFICATION_ID replaces the foreground notification.
     * setOnlyAlertOnce keeps these updates silent.
     */
    fun updateNotification(text: String) {
        notifications().notify(NOTIFICATION_ID, notification(text))
    }

    /** "Intercom · mic ligado · <saída>". */
    fun intercomNotificationText(): String {
        // Reads the state once, at call time, so the text is only as fresh as the caller's last
        // call.
        val state = intercomEngine.state.value
        return textosDeFora(
            "servico.intercom",
            textosDeFora(if (state.micEnabled) "servico.mic_ligado" else "servico.mic_desligado"),
            state.outputDevice ?: textosDeFora("servico.saida_por_escolher"),
        )
    }

    private fun notifications() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    /**
     * If the package has no launch intent, the content intent is null and tapping the notification
     * does nothing.
     */
    private fun notification(text: String) = NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_launcher_monochrome)
        .setContentTitle(textosDeFora("servico.pitwall_coach_servico"))
        .setContentText(text)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setContentIntent(
            packageManager.getLaunchIntentForPackage(packageName)?.let {
                // Request code 0 with FLAG_IMMUTABLE means every rebuild reuses one fixed
                // PendingIntent.
                PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
            },
        )
        .build()

    private fun joinIntercom(url: String?, token: String?, role: IntercomRole) {
        // If the url or token is missing, the user is told in the notification, and neither the
        // observer nor the connection is started.
        if (url.isNullOrBlank() || token.isNullOrBlank()) {
            updateNotification(textosDeFora("servico.intercom_url_token_falta"))
            return
        }
        // The collector stays running after ACTION_INTERCOM_LEAVE, so a later join reuses it.
        if (intercomJob == null) {
            val observer = IntercomStateObserver(this)
            intercomJob = scope.launch { intercomEngine.state.collect { observer(it) } }
        }
        scope.launch {
            // runCatching turns a connect failure into a notification instead of an exception in
            // the scope.
            runCatching { intercomEngine.connect(url, token, role) }
                .onFailure { updateNotification(textosDeFora("servico.intercom_falhou", it.message.orEmpty())) }
        }
    }

    private fun startLive(eventId: String, pilotName: String?, transponderExtra: String?, spectator: Boolean, startId: Int) {
        // A run is demo only when the id exactly equals DEMO_EVENT_ID.
        val demo = eventId == DEMO_EVENT_ID
        // Na demo o carro da casa corre sob o nome dado, com o transponder da demo.
        val transponder = transponderExtra ?: if (demo) DemoRaceSource.ME_TRANSPONDER else null
        this.spectator = spectator
        liveJob?.cancel()
        // Clears the repository so that none of the previous event's data mixes into this run.
        telemetryRepository.limparCorridaAnterior()
        // On an unlimited channel, trySend never suspends, so the coach callback cannot hold up
        // snapshot handling. Analyses queue up for the consumer loop below.
        val analyses = Channel<CoachAnalysis>(Channel.UNLIMITED)
        // With neither a transponder nor a name there is no car to coach, so coach is null. A demo
        // run always has the demo transponder, so it always has a coach.
        val coach = if (transponder == null && pilotName == null) null else RaceCoachEngine(transponder, pilotName) {
            audioEngine.speak(it.audioPhrase)
            analyses.trySend(it)
        }
        val announcer = FollowAnnouncer()
        val alerts = LiveAlertsEngine()
        val foco = FocoDoPiloto(transponder, pilotName)
        // The relay is told that this device hosts an active coach before any analysis is
        // forwarded.
        coachRelay.setHost(true)
        coachRelay.sendCoachState(true)
        liveJob = scope.launch {
            // As definições entram nos motores antes do primeiro snapshot.
            val settings = FollowSettingsCollector(
                Ref.ObjectRef<AppSettings>(), this@PitwallForegroundService, Ref.ObjectRef<FollowConfig>(),
                alerts, announcer, coach,
            )
            // The current settings are emitted directly, and the settings flow then keeps updating
            // the same collector.
            settings.emit(settingsRepository.currentSettings())
            launch { settingsRepository.settings.collect(settings) }
            launch {
                // Nothing in this run closes the channel, so the loop runs until liveJob is
                // cancelled.
                for (analysis in analyses) {
                    recordAnalysis(analysis, transponder, eventId)
                    coachRelay.onCoachAnalysis(analysis, coachLanguage)
                    // Lap 0 is skipped. For position 3, lap 12 and 61.234 s, the text gets
                    // "61.23", and the decimal mark follows the default locale.
                    if (analysis.isNewLap && analysis.lapNumber > 0) {
                        updateNotification(
                            textosDeFora("servico.volta", analysis.position, analysis.lapNumber, "%.2f".format(analysis.lapTimeSec)),
                        )
                    }
                }
            }
            // These Ref holders are shared with the refresh loop and the collector. socketState
            // starts as CONNECTING. pushSource stays false until a stream exists. refresh starts
            // as refreshNow, and liveStream may replace it with a fetch from the source.
            val socketState = Ref.ObjectRef<ConnectionState>().apply { element = ConnectionState.CONNECTING }
            val pushSource = Ref.BooleanRef()
            val refresh = Ref.ObjectRef<suspend () -> RaceSnapshot?>().apply { element = { refreshNow() } }
            // The loop is launched before the stream is built, so refresh requests are served
            // while the connection is still being made.
            launch { RefreshRequestsLoop(this@PitwallForegroundService, pushSource, socketState, refresh, coach, announcer, foco, alerts)(this) }
            telemetryRepository.updateConnection(ConnectionState.CONNECTING)
            try {
                val stream = if (demo) {
                    // The demo seed is the start request's startId.
                    DemoLiveTimingSource(demoRaceSource, pilotName, seed = startId).stream(eventId)
                } else {
                    liveStream(eventId, refresh)
                }
                // This is reached only if building the stream succeeded, so pushSource stays false
                // when liveStream throws.
                pushSource.element = true
                stream.collect(LiveEventCollector(socketState, this@PitwallForegroundService, coach, announcer, foco, alerts))
            } catch (e: Exception) {
                // Cancellation is rethrown, so cancelling liveJob is never reported as a lost
                // connection.
                if (e is kotlinx.coroutines.CancellationException) throw e
                // Any other failure, including a missing id or LiveRC account, ends the run as
                // DISCONNECTED. There is no retry here.
                socketState.element = ConnectionState.DISCONNECTED
                telemetryRepository.updateConnection(ConnectionState.DISCONNECTED)
                updateNotification(textosDeFora("servico.ligacao_perdida_reconectar"))
            }
            // Fonte terminada (a demo acaba): os pedidos de refresh voltam a ir à fonte.
            pushSource.element = false
        }
    }

    /** A fonte do evento, pelo seu id; deixa em [refresh] a leitura pontual da mesma fonte. */
    private suspend fun liveStream(eventId: String, refresh: Ref.ObjectRef<suspend () -> RaceSnapshot?>): Flow<LiveEvent> =
        when (EventIds.sourceOf(eventId)) {
            EventSource.EVERLAPS -> {
                // The !! throws when the id has no Everlaps part, and the catch in startLive
                // handles it.
                val id = EventIds.everlapsId(eventId)!!
                // The version is fetched once, and both the stream and every refresh use it.
                val version = everlapsPortalApi.liveVersion(id)
                refresh.element = { fetchEverlapsSnapshot(id, version) }
                everlapsLiveClient.stream(id, version)
            }
            EventSource.LIVERC -> {
                val urlId = EventIds.livercId(eventId)!!
                // If no account is found, this throws IllegalStateException with the message
                // "LiveRC <urlId>".
                val accountId = checkNotNull(liveRcPortalApi.accountId(urlId)) { "LiveRC $urlId" }
                refresh.element = { fetchLiveRcSnapshot(accountId, urlId) }
                liveRcLiveClient.stream(accountId, urlId)
            }
            EventSource.ELBEVO -> {
                refresh.element = { fetchWebSocketSnapshot(eventId) }
                // Each run wraps the injected WebSocket client in a new timing source.
                ElbeVoLiveTimingSource(wsClient).stream(eventId)
            }
        }

    companion object {
        /**
         * These action and extra strings are the Intent contract that callers must match.
         */
        const val ACTION_INTERCOM_JOIN = "com.elbevo.coach.action.INTERCOM_JOIN"
        const val ACTION_INTERCOM_LEAVE = "com.elbevo.coach.action.INTERCOM_LEAVE"
        const val EXTRA_INTERCOM_URL = "intercomUrl"
        const val EXTRA_INTERCOM_TOKEN = "intercomToken"
        const val EXTRA_INTERCOM_ROLE = "intercomRole"
        const val EXTRA_EVENT_ID = "eventId"
        const val EXTRA_PILOT_NAME = "pilotName"
        const val EXTRA_TRANSPONDER = "transponder"
        const val EXTRA_SPECTATOR = "spectator"
        /** Id de evento da corrida de demonstração ([DemoRaceSource]), sem rede. */
        const val DEMO_EVENT_ID = "demo"
        private const val CHANNEL_ID = "pitwall_live"
        /**
         * A single fixed id, so every update replaces the one foreground notification.
         */
        private const val NOTIFICATION_ID = 4711
    }
}

/**
 * Um snapshot (do stream ou de um refresh): por ordem de posição vai para o repositório e para os
 * três motores; as frases do follow e dos alertas vão para a voz.
 */
internal suspend fun onStartCommandHandleSnapshot(
    service: PitwallForegroundService,
    coach: RaceCoachEngine?,
    announcer: FollowAnnouncer,
    foco: FocoDoPiloto,
    alerts: LiveAlertsEngine,
    snapshot: RaceSnapshot,
) {
    // The competitors are sorted into a copy, so the caller's snapshot keeps its original order.
    val snap = snapshot.copy(competitors = snapshot.competitors.sortedWith(PositionComparator()))
    // A blank session name falls back to the event name. For example, "" with event "Round 3"
    // gives "Round 3".
    service.currentSessionName = snap.header.sessionName.ifBlank { snap.header.eventName }
    service.telemetryRepository.updateSnapshot(snap)
    // A blank remaining time is skipped, so the last known value stays in the repository.
    if (snap.header.remaining.isNotBlank()) service.telemetryRepository.updateRemainingTime(snap.header.remaining)
    val audio = service.audioEngine
    // The coach gets the current speech-queue delay before it analyses this snapshot.
    coach?.atrasoDaVozSec = audio.atrasoDaFilaSec()
    coach?.onSnapshot(snap)
    // The style is picked from the queue delay before the announcer queues any new phrases.
    val style = announcer.styleFor(audio.atrasoDaFilaSec())
    val language = announcer.config.language
    val outcome = announcer.onSnapshot(snap, foco)
    // Phrases are queued in a fixed order: session, laps, heat end, summaries, then alerts.
    outcome.session?.let { audio.speak(followSessionPhrase(it, language)) }
    outcome.laps.forEach { audio.speak(followPhrase(it, style, language, announcer.config)) }
    outcome.heatEndPhrase?.let { audio.speak(it) }
    outcome.summaries.forEach { audio.speak(it) }
    alerts.onSnapshot(snap, foco).forEach { audio.speak(it) }
}
