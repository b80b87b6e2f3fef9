package com.elbevo.coach.session

import com.elbevo.coach.auth.AuthRepository
import com.elbevo.coach.data.local.SettingsRepository
import com.elbevo.coach.data.repository.LiveTelemetryRepository
import com.elbevo.coach.intercom.CoachRelayCodec
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Recebe a config de alertas da equipa (`team_config`, ou o envelope legado `team_settings`) e
 * aplica-a às preferências, desde que venha do dono da equipa activa.
 *
 * Enquanto há uma manga a decorrer a config não é aplicada: fica guardada e só se aplica quando a
 * manga a decorrer muda.
 */
@Singleton
class ConfiguracaoDaEquipa @Inject constructor(
    private val settingsRepository: SettingsRepository,
    private val telemetryRepository: LiveTelemetryRepository,
    private val sessionRepository: RaceSessionRepository,
    private val authRepository: AuthRepository,
    private val json: Json,
) {
    /** A manga a decorrer, ou null se não há nenhuma. */
    @Volatile private var mangaACorrer: String? = null
    @Volatile private var mangaDaUltimaAplicacao: String? = null

    /**
     * SupervisorJob keeps one failing child from cancelling the scope. The snapshot collector
     * lives as long as this singleton.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * A config que chegou durante uma manga e ainda não foi aplicada. Basta uma: a que chega a
     * seguir substitui a anterior.
     */
    private val _emEspera = MutableStateFlow<TeamAlertConfig?>(null)
    val emEspera: StateFlow<TeamAlertConfig?> = _emEspera.asStateFlow()

    /** Se o utilizador actual é o dono da equipa activa; na dúvida, considera-se que é. */
    private val _souDono = MutableStateFlow(true)
    val souDono: StateFlow<Boolean> = _souDono.asStateFlow()

    /** A última config que chegou do dono da equipa (aplicada ou em espera); null até chegar uma. */
    private val _recebida = MutableStateFlow<TeamAlertConfig?>(null)
    val recebida: StateFlow<TeamAlertConfig?> = _recebida.asStateFlow()

    /**
     * Se os avisos ficam só no co-piloto do piloto: quando este dispositivo não é o do dono da
     * equipa, as suas definições locais não são as da equipa e não se juntam ao que se reenvia.
     */
    fun avisosNoCoPiloto(): Flow<Boolean> = souDono.map { !it }

    /** O que a config da equipa recebida manda anunciar; null enquanto não chegou nenhuma. */
    fun coisasParaAnunciar(): Flow<CoisasParaAnunciar?> = recebida.map { config ->
        config?.let {
            CoisasParaAnunciar(
                tempoDaVolta = it.announceLapTime,
                carroDaFrente = it.announceFrontCar,
                carroDaRetaguarda = it.announceBackCar,
                ultrapassagens = it.announceOvertakes,
                ameacaRapida = it.threatAlerts,
                limiteAmeacaSegundos = it.threatGapSec,
                possivelGanho = it.targetGainAlerts,
                ritmoEstavel = it.stablePaceAlerts,
            )
        }
    }

    /** Equipas cujo dono já conhecemos, para não o ir buscar de cada vez. */
    private val donoPorEquipa = mutableMapOf<String, String>()

    init {
        // Segue a manga a decorrer. É por este sinal que se sabe quando aplicar a config em espera.
        scope.launch {
            telemetryRepository.snapshotFlow.collect { snap ->
                val nome = (snap.header.sessionName.trim().ifBlank { snap.header.eventName.trim() })
                    .takeIf { snap.header.isRunning && it.isNotBlank() }
                // Going from running to stopped, or straight from one manga to another, both count
                // as a change. The first snapshot of a stopped session does not, since both values
                // are null.
                val mudou = nome != mangaACorrer
                // This is updated before applying, so a config applied here records the new manga
                // (or null) in mangaDaUltimaAplicacao.
                mangaACorrer = nome
                if (mudou) {
                    // A manga mudou: é altura de aplicar a config que estava à espera.
                    _emEspera.value?.let { aplicarAgora(it) }
                }
            }
        }
    }

    /** Revê se o utilizador actual é o dono da equipa activa e actualiza [souDono]. */
    suspend fun revermosQuemManda() {
        val equipa = settingsRepository.currentSettings().activeTeamSessionId
        if (equipa.isNullOrBlank()) {
            _souDono.value = true
            return
        }
        val dono = donoDe(equipa)
        val eu = authRepository.session.value?.user?.id
        // Unlike aoReceber, this fails open: an unknown owner or no signed-in user leaves souDono
        // true.
        _souDono.value = dono == null || eu == null || dono == eu
    }


    /**
     * Trata uma mensagem da equipa. Devolve o que fez.
     *
     * A autoridade é decidida pelo [deIdentity], a identidade de quem está do outro lado da ligação,
     * e não por nada que venha no corpo da mensagem.
     */
    suspend fun aoReceber(deIdentity: String?, root: JsonObject): Decisao {
        // A missing t, or one that is not a primitive, makes tipo null, so the message is
        // NAO_E_CONFIG.
        val tipo = (root["t"] as? JsonPrimitive)?.content
        if (tipo != "team_config" && tipo != "team_settings") return Decisao.NAO_E_CONFIG

        val equipa = settingsRepository.currentSettings().activeTeamSessionId
        if (!CoachRelayCodec.ehDaMinhaEquipa(root, equipa)) return Decisao.DE_OUTRA_EQUIPA
        if (equipa == null) return Decisao.SEM_EQUIPA_ACTIVA
        // A blank identity is rejected before the owner lookup, so such a message costs no fetch.
        if (deIdentity.isNullOrBlank()) return Decisao.NAO_E_O_DONO

        val donoDaEquipa = donoDe(equipa)
        // Sem o ownerUserId não há como provar que é o dono, e por isso a config não se aplica.
        // Mais vale falhar a fechar do que abrir.
        if (deIdentity != donoDaEquipa) return Decisao.NAO_E_O_DONO

        val corpo = if (tipo == "team_config") {
            // Envelope novo. Sem `config` embrulhada já não serve para nada.
            root["config"] ?: return Decisao.SEM_CONFIG
        } else {
            // Envelope legado: os campos vão todos no topo.
            root
        }
        // Malformed bodies or wrongly typed fields end as SEM_CONFIG instead of throwing out of
        // aoReceber.
        val config = runCatching { json.decodeFromJsonElement(TeamAlertConfig.serializer(), corpo) }
            .getOrNull() ?: return Decisao.SEM_CONFIG

        _recebida.value = config
        return entregar(config)
    }

    /** Ou aplica logo, ou espera pela mudança de manga, consoante haja manga a decorrer. */
    suspend fun entregar(config: TeamAlertConfig): Decisao {
        // Any running manga defers the config, whichever it is. A newer deferred config replaces
        // the older one.
        if (mangaACorrer != null) {
            // Fica à espera e aplica-se quando a manga mudar.
            _emEspera.value = config
            return Decisao.EM_ESPERA
        }

        aplicarAgora(config)
        return Decisao.APLICADA
    }

    internal suspend fun aplicarAgora(config: TeamAlertConfig) {
        settingsRepository.setLanguage(config.language)
        settingsRepository.setAnnounceLapTime(config.announceLapTime)
        settingsRepository.setAnnounceFrontCar(config.announceFrontCar)
        settingsRepository.setAnnounceBackCar(config.announceBackCar)
        settingsRepository.setAnnounceOvertakes(config.announceOvertakes)
        settingsRepository.setThreatAlerts(config.threatAlerts)
        settingsRepository.setThreatGapSec(config.threatGapSec)
        settingsRepository.setTargetGainAlerts(config.targetGainAlerts)
        settingsRepository.setStablePaceAlerts(config.stablePaceAlerts)
        settingsRepository.setSayPosition(config.sayPosition)
        settingsRepository.setSayCarNumber(config.sayCarNumber)
        settingsRepository.setSayPilotName(config.sayPilotName)
        settingsRepository.setSayLapTime(config.sayLapTime)
        settingsRepository.setSayRivalCarNumber(config.sayRivalCarNumber)
        settingsRepository.setSayRivalPilotName(config.sayRivalPilotName)
        settingsRepository.setSayRivalGap(config.sayRivalGap)
        settingsRepository.setSayFrontGap(config.sayFrontGap)
        settingsRepository.setSayBackGap(config.sayBackGap)
        settingsRepository.setPilotNameStyle(config.pilotNameStyle)
        settingsRepository.setRivalPilotNameStyle(config.rivalPilotNameStyle)
        // O transponder do adversário só se muda quando a config o traz.
        config.rivalTransponder?.let { settingsRepository.setRival(it) }
        mangaDaUltimaAplicacao = mangaACorrer
        // Clearing it stops the next manga change from applying the same config again.
        _emEspera.compareAndSet(config, null)
    }

    private suspend fun donoDe(equipaId: String): String? {
        // Only non-null owners are cached, so a failed fetch is retried on the next call. Entries
        // are never removed from this map.
        donoPorEquipa[equipaId]?.let { return it }
        val dono = sessionRepository.fetch(equipaId).getOrNull()?.ownerUserId
        if (dono != null) donoPorEquipa[equipaId] = dono
        return dono
    }

    enum class Decisao {
        /** Não era uma mensagem de config. */
        NAO_E_CONFIG,
        /** Veio de uma equipa que não é a activa e não tem nada que fazer aqui. */
        DE_OUTRA_EQUIPA,
        /** Não há equipa activa, e por isso não há sessão em que a aplicar. */
        SEM_EQUIPA_ACTIVA,
        /** Não veio do dono da equipa, ou não conseguimos identificar quem a mandou. Ignorada. */
        NAO_E_O_DONO,
        /** O envelope não traz config nenhuma, ou traz lixo. */
        SEM_CONFIG,
        /** Aplicada já, que não havia manga a decorrer. */
        APLICADA,
        /** Há uma manga a decorrer, pelo que fica guardada para a aplicar quando a manga mudar. */
        EM_ESPERA,
    }
}
