package com.elbevo.coach.engine

import com.elbevo.coach.data.local.AppLanguage

/**
 * Configuração do coach.
 */
data class CoachConfig(
    val announceLapTime: Boolean = true,
    val announceFrontCar: Boolean = true,
    val announceBackCar: Boolean = true,
    val announceOvertakes: Boolean = true,
    val threatGapSec: Double? = 0.6,
    val targetGainAlerts: Boolean = true,
    val stablePaceAlerts: Boolean = true,
    val rivalTransponder: String? = null,
    val language: AppLanguage = AppLanguage.PT,

    val announceCountdown: Boolean = true,
    val announcePosition: Boolean = false,
    val announceLeaderGap: Boolean = false,
    val announceRemainingTime: Boolean = false,
    val announceLastLap: Boolean = true,
    val announceSignalLoss: Boolean = true,
    val announcePaceDrop: Boolean = true,
    val announceBestLap: Boolean = true,

    // Campos das mensagens próprias.
    val sayPosition: Boolean = true,
    val sayCarNumber: Boolean = true,
    val sayPilotName: Boolean = true,
    val sayLapTime: Boolean = true,

    // Campos dos alertas de rival, frente e atrás.
    val sayRivalCarNumber: Boolean = true,
    val sayRivalPilotName: Boolean = true,
    val sayRivalGap: Boolean = true,
    val sayFrontGap: Boolean = true,
    val sayBackGap: Boolean = true,

    val pilotNameStyle: PilotNameStyle = PilotNameStyle.FULL,
    val rivalPilotNameStyle: PilotNameStyle = PilotNameStyle.FULL,

    // Modo espectador.
    val spectator: Boolean = false,
)
