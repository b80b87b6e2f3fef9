package com.elbevo.coach.data.local

import com.elbevo.coach.engine.FollowMode
import com.elbevo.coach.engine.LiveAlertType
import com.elbevo.coach.engine.PilotNameStyle
import com.elbevo.coach.presentation.pitboard.PitBoardMode
import com.elbevo.coach.presentation.theme.ThemeMode
import kotlinx.serialization.Serializable

/**
 * User-facing settings, serialized with kotlinx.serialization.
 * Every field has a default, so missing fields fall back to it.
 */
@Serializable
data class AppSettings(
    // Aparência & idioma.
    val themeMode: ThemeMode = ThemeMode.DARK_RACING,
    val language: AppLanguage = AppLanguage.PT,

    // Audio
    val ttsEnabled: Boolean = true,
    val ttsRate: Float = 1.18f,

    // Anúncios “Meu carro”.
    val announceLapTime: Boolean = true,
    val announceFrontCar: Boolean = true,
    val announceBackCar: Boolean = true,
    val announceOvertakes: Boolean = true,
    val threatAlerts: Boolean = true,
    /** Carro de trás com este gap (s) ou menos = ameaça. */
    val threatGapSec: Double = 0.6,

    // Alertas “rival”.
    val targetGainAlerts: Boolean = true,

    // Alertas “voltas”.
    val stablePaceAlerts: Boolean = true,

    // Bandeira (placar).
    val announceCountdown: Boolean = true,

    // Power Mode (opt-in): mais anúncios. Default OFF.
    val announcePosition: Boolean = false,
    val announceLeaderGap: Boolean = false,
    val announceRemainingTime: Boolean = false,

    // Alertas avançados. Default ON.
    val announceLastLap: Boolean = true,
    val announceSignalLoss: Boolean = true,
    /** Anunciar queda de pace no aviso "ritmo estável". Default ON. */
    val announcePaceDrop: Boolean = true,
    /** Anuncia "melhor volta" durante a corrida. Default ON. */
    val announceBestLap: Boolean = true,

    // Mensagem falada (TTS): partes opcionais. Default true (liga tudo).
    val sayPosition: Boolean = true,
    val sayCarNumber: Boolean = true,
    val sayPilotName: Boolean = true,
    val sayLapTime: Boolean = true,
    val sayRivalCarNumber: Boolean = true,
    val sayRivalPilotName: Boolean = true,
    val sayRivalGap: Boolean = true,
    val sayFrontGap: Boolean = true,
    val sayBackGap: Boolean = true,
    /** Como o TTS trata o nome do PRÓPRIO piloto: inteiro (padrão), só o primeiro nome
     * ou o 1º nome + 1ª letra do sobrenome. */
    val pilotNameStyle: PilotNameStyle = PilotNameStyle.FULL,
    /** Mesmo controle do NOME do PILOTO RIVAL na fala. Independente
     * do [pilotNameStyle] do próprio piloto. Padrão FULL. */
    val rivalPilotNameStyle: PilotNameStyle = PilotNameStyle.FULL,
    /** Densidade do Placar de Corrida (ver [PitBoardMode]). */
    val pitBoardMode: PitBoardMode = PitBoardMode.MEDIUM,
    /**
     * Transponder do rival seguido pelo “Meu gap”. `null` = nenhum.
     */
    val rivalTransponder: String? = null,

    // ----- Modo Equipe/Campeonato -----
    /** Time atualmente ativo. `null` = nenhum. */
    val activeTeamSessionId: String? = null,
    /**
     * Países selecionados na tela de configuração. Vazio por padrão.
     */
    val lastSelectedCountryIds: Set<String> = emptySet(),

    // ----- Recursos de corrida -----
    /** Modo do “Meu gap”. Padrão OFF. */
    val followMode: FollowMode = FollowMode.OFF,
    /** Keys dos pilotos fixados. */
    val followedKeys: Set<String> = emptySet(),
    /**
     * Pilotos fixados (ver [FollowedPilot]).
     */
    val followedPilots: Set<FollowedPilot> = emptySet(),

    /** Anunciar mudanças no meio da bateria. Default ON. */
    val announceHeatEdges: Boolean = true,

    /** Alertas por ocorrência habilitados. Padrão: [LiveAlertType.DEFAULTS]. */
    val liveAlerts: Set<LiveAlertType> = LiveAlertType.DEFAULTS,

    // ----- Última manga -----
    /** Nome da última manga. */
    val ultimaMangaNome: String = "",
    /** Percentual pedido da última manga. */
    val ultimaMangaPedidoPct: Int = 0,
    /** Quantidade ainda por dizer da última manga. */
    val ultimaMangaPorDizer: Int = 0,

    /**
     * Data de validade da chave de licença. Vazio = sem chave ou sem validade definida.
     */
    val appValidUntil: String = "",

    /**
     * Última mensagem de chave expirada. Vazio = chave ok.
     */
    val appExpiredMessage: String = "",

    /** Definições da equipa recebidas pelo intercomunicador (JSON). `null` = nenhumas. */
    val intercomTeamSettingsJson: String? = null,
)
