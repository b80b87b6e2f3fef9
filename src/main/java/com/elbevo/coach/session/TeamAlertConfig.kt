/*
 * Holds a team's spoken-alert settings as one immutable, serializable value: which events are
 * announced, which details each announcement includes, rival identity, language and speech rate,
 * plus strings recording the last update's role, name and time.
 */
package com.elbevo.coach.session

import com.elbevo.coach.data.local.AppLanguage
import com.elbevo.coach.engine.PilotNameStyle
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so TeamAlertConfig() builds a complete baseline and
 * kotlinx.serialization can decode input missing any key; being a data class, single settings
 * change through copy(), e.g. copy(threatGapSec = 1.0).
 */
@Serializable
data class TeamAlertConfig(
    val announceLapTime: Boolean = true,
    val announceFrontCar: Boolean = true,
    val announceBackCar: Boolean = true,
    val announceOvertakes: Boolean = true,
    val threatAlerts: Boolean = true,
    val threatGapSec: Double = 0.6,
    val targetGainAlerts: Boolean = true,
    val stablePaceAlerts: Boolean = true,
    val announceCountdown: Boolean = true,
    val announcePosition: Boolean = false,
    val announceLeaderGap: Boolean = false,
    val announceRemainingTime: Boolean = false,
    val announceLastLap: Boolean = true,
    val announceSignalLoss: Boolean = true,
    val announcePaceDrop: Boolean = true,
    val announceBestLap: Boolean = true,
    val sayPosition: Boolean = true,
    val sayCarNumber: Boolean = true,
    val sayPilotName: Boolean = true,
    val sayLapTime: Boolean = true,
    val sayRivalCarNumber: Boolean = true,
    val sayRivalPilotName: Boolean = true,
    val sayRivalGap: Boolean = true,
    val sayFrontGap: Boolean = true,
    val sayBackGap: Boolean = true,
    val pilotNameStyle: PilotNameStyle = PilotNameStyle.FULL,
    val rivalPilotNameStyle: PilotNameStyle = PilotNameStyle.FULL,
    val rivalTransponder: String? = null,
    val rivalPilotName: String? = null,
    val language: AppLanguage = AppLanguage.PT,
    val ttsRate: Float = 1.18f,
    val lastUpdatedByRole: String? = null,
    val lastUpdatedByName: String? = null,
    val lastUpdatedAt: String? = null,
)
