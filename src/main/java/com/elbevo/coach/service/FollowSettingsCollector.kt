/*
 * Pushes every settings value emitted to it into the foreground service's audio engine and into
 * the live-alert, follow-announcer and coach engines. Two shared references carry the previous
 * settings and the previous follow config from one emission to the next. Each is compared with the
 * new value before it is overwritten, so the first emission finds them null and never clears the
 * queue or stops speech.
 */
package com.elbevo.coach.service

import com.elbevo.coach.data.local.AppSettings
import com.elbevo.coach.engine.CoachConfig
import com.elbevo.coach.engine.FollowAnnouncer
import com.elbevo.coach.engine.FollowConfig
import com.elbevo.coach.engine.FollowMode
import com.elbevo.coach.engine.LiveAlertConfig
import com.elbevo.coach.engine.LiveAlertsEngine
import com.elbevo.coach.engine.RaceCoachEngine
import com.elbevo.coach.presentation.settings.LinhaDaVoz

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/**
 * Aplica cada mudança de [AppSettings] ao serviço: voz (ligada, velocidade, idioma), modo de
 * follow, alertas ao vivo, anúncios de follow e coach.
 */
internal class FollowSettingsCollector(
    private val anteriores: Ref.ObjectRef<AppSettings>,
    private val service: PitwallForegroundService,
    private val previousFollow: Ref.ObjectRef<FollowConfig>,
    private val alerts: LiveAlertsEngine,
    private val announcer: FollowAnnouncer,
    private val coach: RaceCoachEngine?,
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        val s = value
        // Desligar uma linha de voz esquece o que ainda está em fila; ligar não corta nada.
        anteriores.element?.let { ant ->
            if (LinhaDaVoz.entries.any { it.ligada(ant) && !it.ligada(s) }) {
                service.audioEngine.esquecerOQueEstaEmFila()
            }
        }
        // Stored only after the comparison above, so the next emission compares against this value
        // and not against itself.
        anteriores.element = s
        service.audioEngine.setEnabled(s.ttsEnabled)
        service.audioEngine.setRate(s.ttsRate)
        service.audioEngine.setLanguage(s.language)
        service.coachLanguage = s.language
        // Desligar o follow, passar de todos para selecionados ou tirar um piloto da seleção cala o TTS.
        previousFollow.element?.let { ant ->
            val modoOuFlageMudou = (ant.mode != FollowMode.OFF && s.followMode == FollowMode.OFF) ||
                (s.followMode == FollowMode.SELECTED && ant.mode == FollowMode.ALL) ||
                (s.followMode == FollowMode.SELECTED && ant.mode == FollowMode.SELECTED &&
                    ant.keys.any { it !in s.followedKeys })
            // For example, mode ALL to SELECTED stops speech, and SELECTED {a, b} to SELECTED {a}
            // also stops it. SELECTED {a} to SELECTED {a, b} does not, because only keys missing
            // from the new set count.
            if (modoOuFlageMudou) service.audioEngine.stop()
        }
        // Built with the same arguments in the same order as the config handed to the announcer
        // below, so the next comparison sees what the announcer is using.
        previousFollow.element = FollowConfig(
            s.followMode, s.followedKeys,
            s.language, s.sayPosition, s.sayCarNumber, s.sayPilotName, s.sayLapTime,
            s.sayRivalGap, s.sayFrontGap, s.sayBackGap, s.pilotNameStyle, s.announceHeatEdges,
        )
        service.followMode = s.followMode
        // The threat gap is passed whatever threatAlerts says; only the coach config below drops
        // it when threatAlerts is off.
        alerts.setConfig(
            LiveAlertConfig(
                enabled = s.liveAlerts,
                language = s.language,
                threatGapSec = s.threatGapSec,
            ),
        )
        announcer.setConfig(
            FollowConfig(
                s.followMode, s.followedKeys, s.language, s.sayPosition,
                s.sayCarNumber, s.sayPilotName, s.sayLapTime,
                s.sayRivalGap, s.sayFrontGap, s.sayBackGap, s.pilotNameStyle, s.announceHeatEdges,
            ),
        )
        // Skipped when there is no coach. With threatAlerts false the gap goes in as null,
        // otherwise as threatGapSec. service.spectator is read at this moment, so a later change
        // to it reaches the coach only with the next settings emission.
        coach?.setConfig(
            CoachConfig(
                s.announceLapTime,
                s.announceFrontCar,
                s.announceBackCar,
                s.announceOvertakes,
                if (s.threatAlerts) s.threatGapSec else null,
                s.targetGainAlerts,
                s.stablePaceAlerts,
                s.rivalTransponder,
                s.language,
                s.announceCountdown,
                s.announcePosition,
                s.announceLeaderGap,
                s.announceRemainingTime,
                s.announceLastLap,
                s.announceSignalLoss,
                s.announcePaceDrop,
                s.announceBestLap,
                s.sayPosition,
                s.sayCarNumber,
                s.sayPilotName,
                s.sayLapTime,
                s.sayRivalCarNumber,
                s.sayRivalPilotName,
                s.sayRivalGap,
                s.sayFrontGap,
                s.sayBackGap,
                s.pilotNameStyle,
                s.rivalPilotNameStyle,
                service.spectator,
            ),
        )
    }
}
