package com.elbevo.coach.engine

import com.elbevo.coach.data.local.AppLanguage
import com.elbevo.coach.domain.model.CoachAnalysis
import com.elbevo.coach.domain.model.CompetitorTelemetry
import com.elbevo.coach.domain.model.LineState
import com.elbevo.coach.domain.model.RaceSnapshot
import com.elbevo.coach.domain.model.Trend
import kotlin.math.absoluteValue
import kotlin.math.ceil

/**
 * Results leave only through onAnalysis. A snapshot can produce no call (target absent and nothing
 * to announce), one call, or two when a heat change without the target is followed by the
 * transponder warning. If both targetTransponder and targetPilotName are null, no competitor ever
 * matches, so only those two paths run.
 */
class RaceCoachEngine(
    private val targetTransponder: String? = null,
    private val targetPilotName: String? = null,
    initialConfig: CoachConfig = CoachConfig(),
    private val onAnalysis: (CoachAnalysis) -> Unit,
) {

    @Volatile
    var config: CoachConfig = initialConfig
        private set

    fun setConfig(config: CoachConfig) { this.config = config }

    /**
     * Voice delay in seconds. While it is positive, posicaoOuvida keeps the first value it was
     * given instead of following each snapshot, so positionDelta is measured from that remembered
     * position.
     */
    @Volatile
    var atrasoDaVozSec: Double = 0.0

    /**
     * Target's completed laps at the last detected new lap, -1 before any. It also feeds the
     * lap-restart check in onSnapshot.
     */
    private var lastLap: Int = -1
    private var lastFrontTransponder: String? = null
    private var lastBackTransponder: String? = null
    private var lastLeaderTransponder: String? = null
    private var lastBackLap: Int = -1
    private var lastPosition: Int? = null
    /**
     * Position the driver is taken to have last heard; positionDelta is measured from it rather
     * than from lastPosition.
     */
    private var posicaoOuvida: Int? = null
    /**
     * These gaps are saved only on a new lap (prevBackGap also on a new back-car lap), so trendOf
     * compares lap-to-lap values. Each is cleared when a different transponder takes that slot.
     */
    private var prevFrontGap: Double? = null
    private var prevBackGap: Double? = null
    private var prevLeaderGap: Double? = null
    private var prevRivalGap: Double? = null
    private var lastState: LineState? = null
    private var lastRunning: Boolean? = null
    /**
     * Session name, or event name when that is blank, of the previous snapshot; a different value
     * means a new heat.
     */
    private var heatKey: String? = null
    /**
     * Set once the target appears. resetHeat leaves it set, so the transponder warning can only
     * fire before the first sighting in this engine's life.
     */
    private var targetSeen: Boolean = false
    /**
     * True once the header has shown the race running in this heat; the chequered-flag phrase
     * requires it.
     */
    private var viuACorrer = false
    /**
     * Last countdown cue spoken, so the same cue is not repeated while the countdown text stays on
     * it.
     */
    private var lastCountdownCue: Int? = null
    private var finishAnnounced = false
    private var transponderLostAnnounced = false
    /**
     * Lap numbers of the last stable-pace, target-gain and leader-gap cues, used to space those
     * cues out; -1 lets the first one through.
     */
    private var lastStableCueLap = -1
    private var paceDropAnnounced = false
    private var lastTargetGainCueLap = -1
    private var lastRemainingSec: Int? = null
    private var lastRemainingCue: Int? = null
    private var lastLeaderGapCueLap = -1
    /**
     * Target's own lap times, oldest first, capped at six by rememberLap; used by the outlier,
     * pace-drop and stable-pace checks.
     */
    private val recentLaps = ArrayDeque<Double>()
    /**
     * Per-transponder lap times of every car, newest first, capped at five by
     * rememberCompetitorLaps.
     */
    private val competitorLapHistory = mutableMapOf<String, CompetitorLapHistory>()
    /**
     * Importance levels the budget dropped last time. escolherPorOrcamento gives them only 80% of
     * the budget until they fit again. The set persists across laps and is cleared per heat.
     */
    private val partesSuprimidas = mutableSetOf<Int>()
    /**
     * Lap differences already spoken, keyed by a "frente:", "tras:" or "rival:" prefix plus
     * identidadeParaVoz, so a lapping or lapped car is announced once per change in lap
     * difference.
     */
    private val voltasAnunciadas = mutableMapOf<String, Int>()

    fun onSnapshot(snapshot: RaceSnapshot) {
        // Zero or negative positions are pushed to the end via Int.MAX_VALUE. sortedBy is stable,
        // so unranked cars keep their input order. Front, back and leader are all taken from this
        // order.
        val cs = snapshot.competitors.sortedBy { it.position.takeIf { p -> p > 0 } ?: Int.MAX_VALUE }
        val isTarget = { c: CompetitorTelemetry ->
            (targetTransponder != null && c.transponder == targetTransponder) ||
                (targetPilotName != null && c.pilotName.equals(targetPilotName, ignoreCase = true))
        }
        // First match wins: equal transponder, or pilot name compared case-insensitively.
        val me = cs.firstOrNull(isTarget)

        val heat = snapshot.header.sessionName.trim().ifBlank { snapshot.header.eventName.trim() }
        // nova bateria: mudou o nome da sessão ou as voltas recomeçaram
        val maxRound = snapshot.competitors.maxOfOrNull { it.completedLaps } ?: 0
        // Laps restarted when the field's highest completed lap is at least two below the target's
        // last lap. Example: lastLap 10 and field max 3 give 4 < 10, so reset; lastLap 2 and field
        // max 1 give 2 < 2, no reset. A lastLap below 2 never counts.
        val voltasReiniciaram = lastLap >= 2 && maxRound + 1 < lastLap
        val heatChanged = (heatKey != null && heat != heatKey) || voltasReiniciaram
        heatKey = heat
        // heatKey is null on the first snapshot and lastLap is -1, so the first snapshot is never
        // a heat change. After resetHeat, a zeroed analysis goes out only when there is no target
        // to report in this snapshot.
        if (heatChanged) {
            resetHeat()
            if (me == null || snapshot.competitors.isEmpty()) {
                onAnalysis(blankAnalysis(snapshot))
            }
        }
        // Set after any reset, so a snapshot that starts a new heat while already running still
        // counts as having seen the race running.
        if (snapshot.header.isRunning) viuACorrer = true

        // Without the target, nothing else is computed or emitted apart from the possible
        // transponder warning, and the last* fields keep their values.
        if (me == null) {
            maybeAnnounceMissingTransponder(snapshot)
            return
        }
        targetSeen = true
        rememberCompetitorLaps(cs)
        // idx is at least 0 because me came from cs; front is null for the first car and back is
        // null for the last.
        val idx = cs.indexOfFirst { sameCompetitor(it, me) }
        val front = cs.getOrNull(idx - 1)
        val back = cs.getOrNull(idx + 1)
        val leader = cs.firstOrNull()
        val rival = config.rivalTransponder?.let { rt -> cs.firstOrNull { it.transponder == rt } }

        // All gaps are made non-negative. frontGap is the target's own gapToPreviousSec, backGap
        // is read from the back car's gapToPreviousSec, and rivalGap is the difference of the two
        // absoluteSec values.
        val frontGap = me.gapToPreviousSec?.absoluteValue
        val backGap = back?.gapToPreviousSec?.absoluteValue
        val leaderGap = me.gapToFirstSec?.absoluteValue
        val rivalGap = rival?.let { (it.absoluteSec - me.absoluteSec).absoluteValue }
        // Lap differences are positive when the other car has more laps, except backLapsDiff,
        // which is positive when the target has more laps than the back car. A car that is not
        // there gives 0.
        val rivalLapsDiff = rival?.let { it.completedLaps - me.completedLaps } ?: 0
        val leaderLapsDiff = leader?.let { it.completedLaps - me.completedLaps } ?: 0
        val frontLapsDiff = front?.let { it.completedLaps - me.completedLaps } ?: 0
        val backLapsDiff = back?.let { me.completedLaps - it.completedLaps } ?: 0

        // A new car in the front slot drops prevFrontGap, so its trend is never computed against a
        // different car's gap.
        if (front?.transponder != lastFrontTransponder) { lastFrontTransponder = front?.transponder; prevFrontGap = null }
        var backMudouVolta = false
        back?.let {
            // A new back transponder resets tracking without counting as a lap. When the same car
            // completes more laps, backMudouVolta is set, which lets backLapPhrase speak between
            // the target's own laps.
            if (it.transponder != lastBackTransponder) { lastBackTransponder = it.transponder; lastBackLap = it.completedLaps; prevBackGap = null } else if (it.completedLaps > lastBackLap && it.completedLaps > 0) { backMudouVolta = true; lastBackLap = it.completedLaps }
        }
        if (leader?.transponder != lastLeaderTransponder) { lastLeaderTransponder = leader?.transponder; prevLeaderGap = null }
        // tendência só contra um carro na mesma volta
        val frontTrend = if (frontLapsDiff != 0) Trend.NONE else trendOf(prevFrontGap, frontGap, chasing = true)
        // The chasing flag passed to trendOf is true for cars ahead and false for the car behind.
        val backTrend = if (backLapsDiff != 0) Trend.NONE else trendOf(prevBackGap, backGap, chasing = false)
        val leaderTrend = if (leaderLapsDiff != 0) Trend.NONE else trendOf(prevLeaderGap, leaderGap, chasing = true)
        val rivalTrend = if (rivalLapsDiff != 0) Trend.NONE else trendOf(prevRivalGap, rivalGap, chasing = true)

        // mudança de posição contada a partir da última posição ouvida
        var positionDelta = 0
        // positionDelta is nonzero only when the position changed since the previous snapshot, and
        // is then the heard position minus the current one. Example: heard P5, now P3 gives +2;
        // heard P3, now P4 gives -1.
        lastPosition?.let { prev ->
            if (prev != me.position) {
                val ouvida = posicaoOuvida ?: lastPosition
                if (ouvida != null) {
                    positionDelta = ouvida - me.position
                }
            }
        }

        // voltas saltadas entre leituras (sinal que recuperou)
        val newLapDetected = me.completedLaps > lastLap && me.completedLaps > 0
        // Example: lastLap 4 with 7 laps now completed gives 2 skipped laps. On the first lap of a
        // heat (lastLap -1) nothing counts as skipped.
        val skippedLaps = if (lastLap >= 0 && newLapDetected) {
            (me.completedLaps - lastLap - 1).coerceAtLeast(0)
        } else 0
        // The epsilon lets a last lap equal to the best count as a personal best despite
        // floating-point noise; the check only runs on a new lap.
        val pb = newLapDetected && me.bestLapSec > 0 && me.lastLapSec <= me.bestLapSec + 0.000001
        // melhor volta da sessão entre todos os pilotos com best > 0
        val bestOnTrack = cs.mapNotNull { c -> c.bestLapSec.takeIf { it > 0 } }.minOrNull() ?: 0.0
        // Compared with the smallest positive best lap over all cars, which includes the target's
        // own best.
        val isSessionBest = newLapDetected && bestOnTrack > 0 && me.lastLapSec <= bestOnTrack + 0.000001
        // Stored before the checks below, so paceDeltaLast3 already includes this lap, and
        // isOutlierLap drops this newest entry to judge it against earlier laps.
        if (newLapDetected && me.lastLapSec > 0.0) rememberLap(me.lastLapSec)
        val lapsRemaining = estimateLapsRemaining(snapshot.header.remaining, me)
        val targetGainPerLap = targetGainPerLap(frontGap, lapsRemaining)
        val paceDeltaLast3 = paceDeltaLast3(me)
        val rtx0 = me.state
        // A FINISHED flag on a car with no laps and no absolute time is reported as UNKNOWN.
        val state = if (rtx0 == LineState.FINISHED && !isGenuineFinish(me)) LineState.UNKNOWN else rtx0

        // Both cues are computed on every snapshot, not only on new laps; remainingTimeCue must
        // record lastRemainingSec each time to detect milestone crossings.
        val contagemCue = remainingTimeCue(snapshot, lapsRemaining)
        val eventoCue = eventPhrase(snapshot, me, positionDelta)
        // a posição já foi dita pelo evento
        val voltaSuprimida = eventoCue != null && positionDelta != 0 &&
            eventoCue == fraseDeMudancaDePosicao(positionDelta, me.position, config.language)
        // o tempo falado do evento e do tempo restante sai do orçamento da volta
        val budgetSec =
            orcamentoDaVoltaSec(me) -
            duracaoFaladaSec(eventoCue.orEmpty()) -
            duracaoFaladaSec(contagemCue.orEmpty())
        // Example budget: a 22 s last lap gives 8.8 s, and a 2 s event phrase plus a 1.5 s
        // countdown leave 5.3 s for the lap part. The budget can go negative, and then only the
        // mandatory first importance-1 part survives.
        val parteVolta = if (newLapDetected) {
            lapPhrase(
                budgetSec, me, pb, isSessionBest, positionDelta, voltaSuprimida,
                front, frontGap, frontTrend, frontLapsDiff,
                back, backGap, backLapsDiff,
                leader, leaderGap, leaderLapsDiff,
                lapsRemaining, targetGainPerLap, paceDeltaLast3, skippedLaps,
                rival, rivalGap, rivalTrend, rivalLapsDiff
            )
        } else if (backMudouVolta && config.announceBackCar) {
            // back!! holds because backMudouVolta is only set inside back?.let; this line runs
            // only on snapshots without a new target lap.
            backLapPhrase(voltaDeReferenciaSec(me), back!!, backGap, backTrend, backLapsDiff)
        } else ""
        // em modo espectador não há fala
        val transcricao = if (config.spectator) "" else
            listOf(eventoCue.orEmpty(), parteVolta, contagemCue.orEmpty())
                .filter { it.isNotBlank() }
                .joinToString(". ")
        // Emitted on every snapshot that has the target, even with an empty transcript. Spectator
        // mode blanks the text, but cues are still marked as said and confirmations still run.
        onAnalysis(
            CoachAnalysis(
                me.pilotName, me.position, me.completedLaps, me.lastLapSec, pb, isSessionBest,
                front?.pilotName, frontGap, frontTrend,
                back?.pilotName, backGap, backTrend,
                state, transcricao, newLapDetected, me.absoluteSec,
                me.bestLapSec, leader?.pilotName, leaderGap, leaderTrend,
                positionDelta, snapshot.header.remaining,
                snapshot.header.countdown, snapshot.header.isRunning,
                lapsRemaining,
                targetGainPerLap, paceDeltaLast3, skippedLaps,
                rival?.pilotName, rivalGap, rivalTrend,
                rivalLapsDiff, leaderLapsDiff,
                frontLapsDiff, backLapsDiff,
                front?.carNumber?.takeIf { it > 0 },
                back?.carNumber?.takeIf { it > 0 },
                recentLapsFor(leader),
                recentLapsFor(front),
                recentLapsFor(back)
            )
        )
        // Baselines move only on a new lap, so the next trend compares against the previous lap's
        // gaps rather than the previous snapshot's.
        if (newLapDetected) {
            lastLap = me.completedLaps
            prevFrontGap = frontGap
            prevBackGap = backGap
            prevLeaderGap = leaderGap
            prevRivalGap = rivalGap
        } else if (backMudouVolta) {
            prevBackGap = backGap
        }
        lastPosition = me.position
        // With no voice delay the heard position follows every snapshot; otherwise it is set once
        // per heat and then kept.
        if (atrasoDaVozSec <= 0 || posicaoOuvida == null) posicaoOuvida = me.position
        // Stored after eventPhrase ran, so each state and running transition is seen once.
        lastState = state
        lastRunning = snapshot.header.isRunning
    }

    /**
     * A finish counts when the car has completed a lap or has any absolute time.
     */
    private fun isGenuineFinish(me: CompetitorTelemetry): Boolean =
        me.completedLaps > 0 || me.absoluteSec > 0

    /**
     * Clears all per-heat memory. targetSeen and transponderLostAnnounced are left untouched, and
     * heatKey has already been set by onSnapshot before this call.
     */
    private fun resetHeat() {
        lastLap = -1
        lastFrontTransponder = null
        lastBackTransponder = null
        lastLeaderTransponder = null
        lastBackLap = -1
        lastPosition = null
        posicaoOuvida = null
        prevFrontGap = null; prevBackGap = null; prevLeaderGap = null; prevRivalGap = null
        lastState = null; lastRunning = null; viuACorrer = false
        lastCountdownCue = null; finishAnnounced = false
        paceDropAnnounced = false
        lastStableCueLap = -1
        lastTargetGainCueLap = -1
        lastRemainingSec = null
        lastRemainingCue = null
        lastLeaderGapCueLap = -1
        partesSuprimidas.clear()
        voltasAnunciadas.clear()
        recentLaps.clear()
        competitorLapHistory.clear()
    }

    /**
     * Keeps the last five lap times of each car, newest first. Cars without a non-blank
     * transponder are skipped.
     */
    private fun rememberCompetitorLaps(competitors: List<CompetitorTelemetry>) {
        competitors.forEach { carro ->
            val key = carro.transponder?.takeIf { it.isNotBlank() } ?: return@forEach
            val history = competitorLapHistory.getOrPut(key) { CompetitorLapHistory() }
            when {
                // The lap count went down, as on a restart or a new heat, so the history starts
                // over from the current lap time.
                carro.completedLaps < history.lastCompletedLap -> {
                    history.laps.clear()
                    history.lastCompletedLap = carro.completedLaps
                    if (carro.completedLaps > 0 && carro.lastLapSec > 0) {
                        history.laps.addFirst(carro.lastLapSec)
                    }
                }

                // New lap: its time goes on the front and the history is trimmed to five. Laps
                // skipped between readings are not filled in, so there is one entry per observed
                // increase.
                carro.completedLaps > history.lastCompletedLap -> {
                    history.lastCompletedLap = carro.completedLaps
                    if (carro.completedLaps > 0 && carro.lastLapSec > 0) {
                        history.laps.addFirst(carro.lastLapSec)
                        while (history.laps.size > 5) history.laps.removeLast()
                    }
                }

                // Same lap count but a different last time, so the newest entry is overwritten
                // rather than a second one added.
                carro.lastLapSec > 0 && history.laps.isNotEmpty() && history.laps.first() != carro.lastLapSec -> {
                    // mesma volta com outro tempo: atualiza a mais recente
                    history.laps[0] = carro.lastLapSec
                }
            }
        }
    }

    /**
     * The three newest laps of a car, newest first. The list is empty for a null car, a blank
     * transponder or no history.
     */
    private fun recentLapsFor(competitor: CompetitorTelemetry?): List<Double> =
        competitor?.transponder?.takeIf { it.isNotBlank() }
            ?.let { competitorLapHistory[it]?.laps?.take(3) }
            ?: emptyList()

    /**
     * Zeroed analysis sent when a new heat begins without the target. The name falls back to the
     * transponder.
     */
    private fun blankAnalysis(snapshot: RaceSnapshot) = CoachAnalysis(
        pilotName = targetPilotName ?: targetTransponder.orEmpty(),
        position = 0,
        lapNumber = 0,
        lapTimeSec = 0.0,
        isSessionBest = false,
        isPersonalBest = false,
        frontPilotName = null,
        frontGapSec = null,
        frontTrend = Trend.NONE,
        backPilotName = null,
        backGapSec = null,
        backTrend = Trend.NONE,
        state = LineState.UNKNOWN,
        audioPhrase = "",
        remainingTime = snapshot.header.remaining,
        countdown = snapshot.header.countdown,
        isRunning = snapshot.header.isRunning,
    )

    /**
     * Warns once when the race has been running for more than 40 s, using elapsedSeconds or 0 when
     * it gives null, and the target has never been seen. Since targetSeen and the flag survive
     * resetHeat, this fires at most once per engine, and the flag is consumed even in spectator
     * mode.
     */
    private fun maybeAnnounceMissingTransponder(snapshot: RaceSnapshot) {
        if (targetSeen || transponderLostAnnounced || !snapshot.header.isRunning) return
        val elapsed = elapsedSeconds(snapshot) ?: 0
        if (elapsed <= 40 || !config.announceSignalLoss) return
        transponderLostAnnounced = true
        onAnalysis(CoachAnalysis(
            pilotName = targetPilotName ?: targetTransponder.orEmpty(),
            position = 0, lapNumber = 0, lapTimeSec = 0.0, isSessionBest = false, isPersonalBest = false,
            frontPilotName = null, frontGapSec = null, frontTrend = Trend.NONE,
            backPilotName = null, backGapSec = null, backTrend = Trend.NONE,
            state = LineState.LOST, audioPhrase = if (config.spectator) "" else when (config.language) {
                AppLanguage.PT -> "Atenção: transponder sem leitura"
                AppLanguage.EN -> "Warning: transponder not detected"
                AppLanguage.ES -> "Atención: transponder sin lectura"
                AppLanguage.FR -> "Attention : transpondeur non détecté"
            },
            remainingTime = snapshot.header.remaining,
            countdown = snapshot.header.countdown, isRunning = true,
        ))
    }

    /**
     * Returns at most one event phrase per snapshot, in priority order: pre-start countdown, race
     * start, chequered flag, position change, missed passage, lost signal, final lap. The state
     * phrases fire only on the transition into that state, judged against lastState from the
     * previous snapshot.
     */
    private fun eventPhrase(snapshot: RaceSnapshot, me: CompetitorTelemetry, positionDelta: Int): String? {
        val l = config.language
        // lastCountdownCue is updated only when the cue is actually spoken, so switching
        // announceCountdown on later can still speak the current cue.
        if (!snapshot.header.isRunning && snapshot.header.countdown.isNotBlank()) {
            val cue = countdownCue(snapshot.header.countdown)
            if (cue != null && cue != lastCountdownCue && config.announceCountdown) {
                lastCountdownCue = cue
                val d = spokenDuration(cue, l)
                return when (l) {
                    AppLanguage.PT -> "Arranque em $d"
                    AppLanguage.EN -> "Race start in $d"
                    AppLanguage.ES -> "Salida en $d"
                    AppLanguage.FR -> "Départ dans $d"
                }
            }
        }
        // Race start needs lastRunning to be false, not null, so the first snapshot of a heat that
        // is already running does not say it. This branch returns even with announceCountdown off,
        // so a position change on that same snapshot gets no event phrase.
        if (lastRunning == false && snapshot.header.isRunning) return if (config.announceCountdown) when (l) {
            AppLanguage.PT -> "Corrida iniciada"
            AppLanguage.EN -> "Race started"
            AppLanguage.ES -> "Carrera iniciada"
            AppLanguage.FR -> "Course commencée"
        } else null
        return when {
            // finishAnnounced prevents a second chequered flag in this heat, even if the state
            // leaves FINISHED and comes back.
            me.state == LineState.FINISHED && isGenuineFinish(me) && lastState != LineState.FINISHED && !finishAnnounced && viuACorrer && config.announceLastLap -> {
                finishAnnounced = true
                val p = ordinalWord(me.position, l)
                when (l) {
                    AppLanguage.PT -> "Bandeira de xadrez. Terminaste em $p"
                    AppLanguage.EN -> "Chequered flag. You finished $p"
                    AppLanguage.ES -> "Bandera de cuadros. Has terminado $p"
                    AppLanguage.FR -> "Drapeau à damier. Tu as terminé $p"
                }
            }
            // If announceOvertakes is off, the when falls through to the state checks instead of
            // stopping here.
            positionDelta != 0 && config.announceOvertakes -> fraseDeMudancaDePosicao(positionDelta, me.position, l)
            // não repetir enquanto o estado permanecer o mesmo
            me.state == LineState.MISSED && lastState != LineState.MISSED -> if (config.announceSignalLoss) when (l) {
                AppLanguage.PT -> "Passagem perdida"
                AppLanguage.EN -> "Missed lap"
                AppLanguage.ES -> "Paso perdido"
                AppLanguage.FR -> "Passage manqué"
            } else null
            me.state == LineState.LOST && lastState != LineState.LOST -> if (config.announceSignalLoss) when (l) {
                AppLanguage.PT -> "Carro sem sinal"
                AppLanguage.EN -> "Car signal lost"
                AppLanguage.ES -> "Coche sin señal"
                AppLanguage.FR -> "Voiture sans signal"
            } else null
            me.state == LineState.LAST_LAP && lastState != LineState.LAST_LAP && config.announceLastLap -> when (l) {
                AppLanguage.PT -> "Última volta"
                AppLanguage.EN -> "Final lap"
                AppLanguage.ES -> "Última vuelta"
                AppLanguage.FR -> "Dernier tour"
            }
            else -> null
        }
    }

    // tempo restante: só fala ao cruzar um dos marcos, uma vez cada
    private fun remainingTimeCue(snapshot: RaceSnapshot, lapsRemaining: Int): String? {
        // While the race is not running there is no cue, and lastRemainingSec keeps its old value.
        if (!snapshot.header.isRunning) return null
        val secs = parseDuration(snapshot.header.remaining) ?: return null
        val atual = secs
        val anterior = lastRemainingSec
        // Updated before the announceRemainingTime check, so switching the option on later does
        // not replay a crossing that happened while it was off.
        lastRemainingSec = atual
        if (!config.announceRemainingTime) return null
        // Only a falling remaining time can cross a milestone; the first reading, a rise or a
        // standstill just set the baseline.
        if (anterior == null || atual >= anterior) return null
        // marco que acabou de cruzar (anterior > marco >= atual)
        val marco = REMAINING_CUES_SEC.filter { anterior > it && atual <= it }.maxOrNull() ?: return null
        // Stops the same milestone from being spoken again if the clock goes back up and crosses
        // it a second time.
        if (marco == lastRemainingCue) return null
        lastRemainingCue = marco
        val l = config.language
        // abaixo de um minuto: frase fixa
        if (marco < 60) return when (l) {
            AppLanguage.PT -> "Trinta segundos"
            AppLanguage.EN -> "Thirty seconds"
            AppLanguage.ES -> "Treinta segundos"
            AppLanguage.FR -> "Trente secondes"
        }
        // Whole minutes of the milestone; used only to choose between the singular and plural verb
        // in PT and ES.
        val min = marco / 60
        // The lap estimate is appended only for 1 to 40 laps. In PT and ES, one or two laps go
        // through numeroFeminino and larger counts through spokenNumber.
        val contagemVoltas = if (lapsRemaining in 1..40) {
            val nfem = when (l) {
                AppLanguage.PT, AppLanguage.ES -> numeroFeminino(lapsRemaining, l).takeIf { lapsRemaining <= 2 } ?: spokenNumber(lapsRemaining, l)
                else -> spokenNumber(lapsRemaining, l)
            }
            val unidade = if (lapsRemaining == 1) when (l) { AppLanguage.PT -> "volta"; AppLanguage.ES -> "vuelta"; AppLanguage.EN -> "lap"; AppLanguage.FR -> "tour" } else when (l) { AppLanguage.PT -> "voltas"; AppLanguage.ES -> "vueltas"; AppLanguage.EN -> "laps"; AppLanguage.FR -> "tours" }
            when (l) { AppLanguage.PT, AppLanguage.ES -> ", cerca de $nfem $unidade"; AppLanguage.EN -> ", about $nfem $unidade"; AppLanguage.FR -> ", environ $nfem $unidade" }
        } else ""
        val spoken = spokenDuration(marco, l)
        return when (l) {
            AppLanguage.PT -> "${if (min == 1) "Falta" else "Faltam"} $spoken$contagemVoltas"
            AppLanguage.EN -> "${spoken.replaceFirstChar { it.uppercase() }} remaining$contagemVoltas"
            AppLanguage.ES -> "${if (min == 1) "Falta" else "Faltan"} $spoken$contagemVoltas"
            AppLanguage.FR -> "${spoken.replaceFirstChar { it.uppercase() }} restantes$contagemVoltas"
        }
    }

    /**
     * Builds the lap line. A reading that skipped laps, or an outlier lap, returns a single fixed
     * phrase with the position and bypasses the budget and all confirmations. Otherwise each cue
     * becomes a ParteDaFrase with the current importancia and an optional confirmation, and
     * escolherPorOrcamento keeps what fits.
     */
    private fun lapPhrase(
        orcamentoSec: Double,
        me: CompetitorTelemetry,
        pb: Boolean, sb: Boolean, positionDelta: Int,
        posicaoJaDita: Boolean = false,
        front: CompetitorTelemetry?, frontGap: Double?, frontTrend: Trend, frontLapsDiff: Int,
        back: CompetitorTelemetry?, backGap: Double?, backLapsDiff: Int,
        leader: CompetitorTelemetry?, leaderGap: Double?, leaderLapsDiff: Int,
        lapsRemaining: Int,
        targetGainPerLap: Double?, paceDeltaLast3: Double?, skippedLaps: Int,
        rival: CompetitorTelemetry?, rivalGap: Double?, rivalTrend: Trend, rivalLapsDiff: Int
    ): String {
        val l = config.language
        if (skippedLaps > 0) {
            return when (l) {
                AppLanguage.PT -> "Ligação recuperada, P${me.position}"
                AppLanguage.EN -> "Connection restored, P${me.position}"
                AppLanguage.ES -> "Conexión recuperada, P${me.position}"
                AppLanguage.FR -> "Connexion rétablie, P${me.position}"
            }
        }
        if (isOutlierLap(me)) {
            return when (l) {
                AppLanguage.PT -> "Levanta a cabeça, P${me.position}"
                AppLanguage.EN -> "Keep pushing, P${me.position}"
                AppLanguage.ES -> "Levanta la cabeza, P${me.position}"
                AppLanguage.FR -> "Garde le rythme, P${me.position}"
            }
        }
        // Parts are added in code order but chosen by importancia: 1 lap time, 2 position, 3
        // target gain, 4 car ahead, 5 rival, 6 threat behind, 7 leader gap, 8 pace drop and stable
        // pace. Lower numbers go first, and equal numbers keep the order they were added.
        val candidatos = mutableListOf<ParteDaFrase>()
        var importancia = 1
        // partes em branco não entram
        fun add(texto: String, confirmar: () -> Unit = {}) {
            // Confirmations run only if the part is chosen, so a cue dropped by the budget is not
            // recorded as said and can return on the next lap.
            if (texto.isNotBlank()) candidatos.add(ParteDaFrase(importancia, texto, confirmar))
        }
        // importância 1: tempo da volta
        val tempo = if (config.sayLapTime) spokenTime(me.lastLapSec, language = l) else null
        // With sayLapTime off the text is blank and no importance-1 part exists, so no part is
        // mandatory.
        val tempoTxt = tempo.orEmpty()
        // Only one lap-time phrase is added: session best outranks personal best, which outranks
        // the plain time.
        when {
            sb && config.announceBestLap && tempoTxt.isNotBlank() -> add(when (l) {
                AppLanguage.PT -> "Boa! Volta mais rápida de todos, $tempoTxt"
                AppLanguage.EN -> "Yes! Fastest lap of the race, $tempoTxt"
                AppLanguage.ES -> "¡Bien! Vuelta más rápida de todos, $tempoTxt"
                AppLanguage.FR -> "Super ! Meilleur tour de la course, $tempoTxt"
            })
            pb && config.announceBestLap && tempoTxt.isNotBlank() -> add(when (l) {
                AppLanguage.PT -> "Boa! A tua melhor volta, $tempoTxt"
                AppLanguage.EN -> "Nice! Your best lap, $tempoTxt"
                AppLanguage.ES -> "¡Bien! Tu mejor vuelta, $tempoTxt"
                AppLanguage.FR -> "Bien ! Ton meilleur tour, $tempoTxt"
            })
            config.announceLapTime && tempoTxt.isNotBlank() -> add(tempoTxt)
        }

        importancia = 2 // posição
        // Skipped when the event phrase already carried the position change.
        if (!posicaoJaDita) when {
            positionDelta != 0 && config.announceOvertakes && config.sayPosition -> add(fraseDeMudancaDePosicao(positionDelta, me.position, l))
            config.announcePosition && config.sayPosition && me.position > 0 -> {
                val p = ordinalWord(me.position, l)
                add(when (l) {
                    AppLanguage.PT -> "Estás em $p"
                    AppLanguage.EN -> "You're P${me.position}"
                    AppLanguage.ES -> "Estás en $p"
                    AppLanguage.FR -> "Tu es $p"
                })
            }
        }

        // When foraDeAlcance reports true for a gap with this reference, the gap-based cue for
        // that car is not added.
        val gapV = voltaDeReferenciaSec(me)
        val frontFar = foraDeAlcance(frontGap, gapV)
        importancia = 4 // carro imediatamente à frente
        var leuIdentidadeFrente = false
        if (config.announceFrontCar) {
            // The else branch covers both P1 and a target with no car ahead in the list; both say
            // the race-leader phrase.
            if (me.position != 1 && front != null) {
                val desc = rivalCarDesc(front, l)
                val frontKey = "frente:" + identidadeParaVoz(front)
                // A lap difference is spoken again only when its count changes for that car. The
                // key is stored by the confirmation, so an announcement dropped by the budget is
                // retried.
                val jaAnunciadoVoltas = frontLapsDiff > 0 &&
                    voltasAnunciadas[frontKey] == frontLapsDiff
                // A car laps ahead is announced by lap count even when foraDeAlcance would hide
                // it; once that count has been said, the gap branch runs only if the car is within
                // reach.
                if (frontLapsDiff > 0 && !jaAnunciadoVoltas) {
                    // carro da frente com voltas de avanço: identidade + voltas
                    val voltas = contagemDeVoltas(frontLapsDiff, l)
                    leuIdentidadeFrente = desc.isNotBlank()
                    add(when (l) {
                        AppLanguage.PT -> "${desc.ifBlank { genericFrontCar(l) }} à frente a $voltas"
                        AppLanguage.EN -> "${desc.ifBlank { genericFrontCar(l) }} $voltas ahead"
                        AppLanguage.ES -> "${desc.ifBlank { genericFrontCar(l) }} delante a $voltas"
                        AppLanguage.FR -> "${desc.ifBlank { genericFrontCar(l) }} devant à $voltas"
                    }) { voltasAnunciadas[frontKey] = frontLapsDiff }
                } else if (!frontFar) {
                    // With gap speech on, the car is named with its gap and trend; with it off,
                    // only a known identity is said; with neither, nothing is added.
                    when {
                        frontGap != null && config.sayRivalGap && config.sayFrontGap -> {
                            leuIdentidadeFrente = desc.isNotBlank()
                            val alvo = desc.ifBlank { genericFrontCar(l) }
                            val gap = spokenGap(frontGap, l)
                            // A gap that spokenGap returns as one of the tail words becomes the
                            // "right behind" phrase instead of a gap.
                            if (isTailGap(gap)) {
                                add(tailFrontPhrase(alvo, l))
                            } else {
                                val intro = when (frontTrend) {
                                    Trend.GAINING -> when (l) { AppLanguage.PT -> "$alvo à frente a $gap, a recuperar"; AppLanguage.EN -> "$alvo ahead at $gap, catching up"; AppLanguage.ES -> "$alvo delante a $gap, recortando"; AppLanguage.FR -> "$alvo devant à $gap, en train de revenir" }
                                    Trend.LOSING -> when (l) { AppLanguage.PT -> "Estás a perder terreno para o $alvo, a $gap"; AppLanguage.EN -> "You're losing ground to $alvo, at $gap"; AppLanguage.ES -> "Estás perdiendo terreno frente al $alvo, a $gap"; AppLanguage.FR -> "Tu perds du terrain sur $alvo, à $gap" }
                                    else -> when (l) { AppLanguage.PT -> "$alvo à frente a $gap"; AppLanguage.EN -> "$alvo ahead at $gap"; AppLanguage.ES -> "$alvo delante a $gap"; AppLanguage.FR -> "$alvo devant à $gap" }
                                }
                                add(intro)
                            }
                        }
                        desc.isNotBlank() -> {
                            leuIdentidadeFrente = true
                            add(frontAheadPhrase(desc, l))
                        }
                    }
                }
            } else {
                add(when(l){
                    AppLanguage.PT -> "Líder da corrida"
                    AppLanguage.EN -> "Race leader"
                    AppLanguage.ES -> "Líder de la carrera"
                    AppLanguage.FR -> "En tête de la course"
                })
            }
        }

        val limiteAmeaca = config.threatGapSec
        importancia = 6 // carro imediatamente atrás
        // The threat behind is handled here only while announceBackCar is off, since backLapPhrase
        // covers the back car otherwise. backLapsDiff <= 0 limits it to a back car the target has
        // not lapped, and the gap must be strictly below threatGapSec.
        if (limiteAmeaca != null && backGap != null && backGap < limiteAmeaca && backLapsDiff <= 0 && !config.announceBackCar) {
            val trasDesc = back?.let { rivalCarDesc(it, l) }.orEmpty()
            if (config.sayRivalGap && config.sayBackGap) {
                val quem = trasDesc.ifBlank { genericBackCar(l) }
                val gap = spokenGap(backGap, l)
                if (isTailGap(gap)) {
                    add(tailBackThreatPhrase(quem, l))
                } else {
                    add(when (l) {
                        AppLanguage.PT -> "Atenção atrás: $quem a $gap"
                        AppLanguage.EN -> "Watch out behind: $quem at $gap"
                        AppLanguage.ES -> "Atención detrás: $quem a $gap"
                        AppLanguage.FR -> "Attention derrière : $quem à $gap"
                    })
                }
            } else if (trasDesc.isNotBlank()) {
                add(backBehindPhrase(trasDesc, l))
            }
        }

        importancia = 7 // gap ao líder
        // só em voltas pares, no máximo a cada 2 voltas
        if (config.announceLeaderGap && leader != null && me.position > 1
            && me.completedLaps % 2 == 0 && (me.completedLaps - lastLeaderGapCueLap) >= 2) {
            // A lap deficit is given in laps, otherwise as the time gap. With neither the text is
            // blank and add drops it.
            val frase = when {
                leaderLapsDiff > 0 -> {
                    val voltas = contagemDeVoltas(leaderLapsDiff, l)
                    when (l) {
                        AppLanguage.PT, AppLanguage.ES -> "Líder a $voltas"
                        AppLanguage.EN -> "Leader $voltas ahead"
                        AppLanguage.FR -> "Leader à $voltas"
                    }
                }
                leaderGap != null -> {
                    val gap = spokenGap(leaderGap, l)
                    when (l) {
                        AppLanguage.PT, AppLanguage.ES -> "Líder a $gap"
                        AppLanguage.EN -> "Leader at $gap"
                        AppLanguage.FR -> "Leader à $gap"
                    }
                }
                else -> ""
            }
            // Example: said on lap 4, the next try is lap 6. If the budget drops it on lap 6,
            // lastLeaderGapCueLap stays at 4, so lap 8 tries again.
            add(frase) { lastLeaderGapCueLap = me.completedLaps }
        }

        importancia = 8 // queda de ritmo
        // Said once per heat, because paceDropAnnounced is set only by the confirmation and
        // cleared by resetHeat. Example: last laps 20.5, 21.0 and 21.5 with a 19.0 best give 2.0,
        // which is over the 1.5 threshold.
        if (config.announcePaceDrop && paceDeltaLast3 != null && paceDeltaLast3 > 1.5 && !paceDropAnnounced) {
            val frase = when (l) {
                AppLanguage.PT -> "Ritmo a cair, gere o carro"
                AppLanguage.EN -> "Pace dropping, manage the car"
                AppLanguage.ES -> "Ritmo cayendo, cuida el coche"
                AppLanguage.FR -> "Baisse de rythme, gère la voiture"
            }
            add(frase) { paceDropAnnounced = true }
        }

        // Assigned after higher numbers; the order of the add calls does not matter because the
        // parts are sorted.
        importancia = 3 // ganho necessário por volta
        // Needs a lap divisible by 3, at least 3 laps since the last one said, a car ahead, at
        // least 3 laps left, and a needed gain of 0.05 s per lap or more.
        if (config.targetGainAlerts && targetGainPerLap != null && targetGainPerLap >= 0.05
            && front != null && lapsRemaining >= 3
            && me.completedLaps % 3 == 0
            && (me.completedLaps - lastTargetGainCueLap) >= 3
        ) {
            // When the front car was already identified in this line, the generic word avoids
            // naming it twice; only that generic word gets the article.
            val quem0 = if (leuIdentidadeFrente)
                genericFrontCar(l)
            else
                front.let { rivalCarDesc(it, l) }.ifBlank { genericFrontCar(l) }
            val quemArtigo = if (quem0 == genericFrontCar(l)) comArtigo(quem0, l) else quem0
            val gap = spokenGap(targetGainPerLap, l)
            val frase = when (l) {
                AppLanguage.PT -> "Precisas de ganhar $gap por volta ao $quem0"
                AppLanguage.EN -> "Need to gain $gap per lap on $quemArtigo"
                // Spanish already says "al", so a leading "el " is removed from the article form.
                AppLanguage.ES -> "Necesitas ganar $gap por vuelta al ${quemArtigo.removePrefix("el ")}"
                AppLanguage.FR -> "Tu dois reprendre $gap par tour sur $quemArtigo"
            }
            add(frase) { lastTargetGainCueLap = me.completedLaps }
        }

        // The rival is spoken every lap while on the same lap; on different laps, only when the
        // lap difference changed since it was last spoken for that rival.
        val mostrarRivalCue = rival != null && config.rivalTransponder != null &&
            config.sayRivalGap &&
            run {
                val chave = "rival:${identidadeParaVoz(rival)}"
                rivalLapsDiff == 0 || voltasAnunciadas[chave] != rivalLapsDiff
            }
        if (mostrarRivalCue && rival != null) {
            importancia = 5
            // The rival counts as ahead only with a positive position better than the target's; an
            // unranked rival counts as behind.
            val rivalEhFrente = rival.position in 1 until me.position
            val vozRival = rivalPhrase(rivalGap, rivalTrend, rivalLapsDiff, rivalEhFrente, gapV, l)
            val chaveRival = "rival:${identidadeParaVoz(rival)}"
            add(vozRival) {
                if (rivalLapsDiff != 0) voltasAnunciadas[chaveRival] = rivalLapsDiff
            }
        }

        importancia = 8   // preenchedor de silêncio
        // Shares importance 8 with the pace drop and is added after it, so the budget considers it
        // second.
        if (config.stablePaceAlerts && podeDizerRitmoEstavel(me, frontGap, backGap)) {
            add(stablePhrase(l)) {
                lastStableCueLap = me.completedLaps
            }
        }

        return escolherPorOrcamento(candidatos, orcamentoSec)
    }

    /**
     * Back-car line for a snapshot where the back car completed a lap but the target did not. It
     * returns the lap count once per change, nothing when foraDeAlcance reports the car out of
     * reach, a threat or gap line when gap speech is on, and otherwise just the car's identity.
     */
    private fun backLapPhrase(
        gapV: Double, back: CompetitorTelemetry, backGap: Double?, backTrend: Trend, backLapsDiff: Int
    ): String {
        val l = config.language
        val desc = rivalCarDesc(back, l)
        val chave = "tras:${identidadeParaVoz(back)}"
        if (backLapsDiff > 0) {
            if (voltasAnunciadas[chave] == backLapsDiff) return ""
            // Recorded at once, since this text bypasses escolherPorOrcamento and has no
            // confirmation step.
            voltasAnunciadas[chave] = backLapsDiff
            val voltas = contagemDeVoltas(backLapsDiff, l)
            val quem = desc.ifBlank { genericBackCar(l) }
            return when (l) {
                AppLanguage.PT -> "$quem atrás a $voltas"
                AppLanguage.EN -> "$quem $voltas behind"
                AppLanguage.ES -> "$quem detrás a $voltas"
                AppLanguage.FR -> "$quem derrière à $voltas"
            }
        }
        if (foraDeAlcance(backGap, gapV)) return ""  // fora de alcance
        if (backGap != null && config.sayRivalGap && config.sayBackGap) {
            val quem = desc.ifBlank { genericBackCar(l) }
            val gap = spokenGap(backGap, l)
            val tail = isTailGap(gap)
            val limiteAmeaca = config.threatGapSec
            // At or below threatGapSec the line becomes a warning; a null threatGapSec never
            // warns.
            return if (limiteAmeaca != null && backGap <= limiteAmeaca) {
                if (tail) tailBackThreatPhrase(quem, l)
                else when (l) {
                    AppLanguage.PT -> "Atenção atrás: $quem a $gap!"
                    AppLanguage.EN -> "Watch out behind: $quem at $gap!"
                    AppLanguage.ES -> "¡Atención detrás: $quem a $gap!"
                    AppLanguage.FR -> "Attention derrière : $quem à $gap !"
                }
            } else if (tail) {
                when (l) {
                    AppLanguage.PT -> "Atrás: $quem colado"
                    AppLanguage.EN -> "Behind: $quem on your tail"
                    AppLanguage.ES -> "Detrás: $quem pegado"
                    AppLanguage.FR -> "Derrière : $quem collé"
                }
            } else {
                // Trend.LOSING is voiced as the back car closing in; other trends add nothing.
                val intr = when (backTrend) {
                    Trend.LOSING -> when (l) { AppLanguage.PT -> ", a aproximar-se"; AppLanguage.EN -> ", closing in"; AppLanguage.ES -> ", acercándose"; AppLanguage.FR -> ", en train de revenir" }
                    else -> ""
                }
                when (l) {
                    AppLanguage.PT -> "Atrás: $quem a $gap$intr"
                    AppLanguage.EN -> "Behind: $quem at $gap$intr"
                    AppLanguage.ES -> "Detrás: $quem a $gap$intr"
                    AppLanguage.FR -> "Derrière : $quem à $gap$intr"
                }
            }
        }
        // Without gap speech, or without a gap, a known identity is still named; otherwise the
        // text is blank and the transcript filter drops it.
        return desc.takeIf { it.isNotBlank() }?.let { backBehindPhrase(it, l) }.orEmpty()
    }

    /** "Carro 116, <nome do piloto>" — número e nome são opções separadas no config. */
    private fun rivalCarDesc(car: CompetitorTelemetry, language: AppLanguage): String {
        // Joins the car number (when enabled and positive) and the styled pilot name with a comma.
        // Either can be absent, so the result may be blank, and callers then use a generic car
        // word.
        val prefixo = when (language) {
            AppLanguage.PT -> "Carro"
            AppLanguage.EN -> "Car"
            AppLanguage.ES -> "Coche"
            AppLanguage.FR -> "Voiture"
        }
        val numero = if (config.sayRivalCarNumber && car.carNumber > 0) "$prefixo ${car.carNumber}" else null
        val nome = car.pilotName.spokenPilotName(config.rivalPilotNameStyle)
            .takeIf { config.sayRivalPilotName && it.isNotBlank() }
        return listOfNotNull(numero, nome).joinToString(", ")
    }

    private fun genericFrontCar(language: AppLanguage): String = when (language) {
        AppLanguage.PT -> "carro da frente"
        AppLanguage.EN -> "car ahead"
        AppLanguage.ES -> "coche de delante"
        AppLanguage.FR -> "voiture devant"
    }

    private fun genericBackCar(language: AppLanguage): String = when (language) {
        AppLanguage.PT -> "carro de trás"
        AppLanguage.EN -> "car behind"
        AppLanguage.ES -> "coche de detrás"
        AppLanguage.FR -> "voiture derrière"
    }

    private fun frontAheadPhrase(carDesc: String, language: AppLanguage): String = when (language) {
        AppLanguage.PT -> "$carDesc à frente"
        AppLanguage.ES -> "$carDesc delante"
        AppLanguage.EN -> "$carDesc ahead"
        AppLanguage.FR -> "$carDesc devant"
    }

    private fun backBehindPhrase(carDesc: String, language: AppLanguage): String = when (language) {
        AppLanguage.PT -> "Atrás: $carDesc"
        AppLanguage.EN -> "Behind: $carDesc"
        AppLanguage.ES -> "Detrás: $carDesc"
        AppLanguage.FR -> "Derrière : $carDesc"
    }

    private fun tailFrontPhrase(carDesc: String, language: AppLanguage): String = when (language) {
        AppLanguage.PT -> "Colado ao $carDesc!"
        AppLanguage.EN -> "Right behind $carDesc!"
        AppLanguage.ES -> "¡Pegado a $carDesc!"
        AppLanguage.FR -> "Collé à $carDesc !"
    }

    private fun tailBackThreatPhrase(carDesc: String, language: AppLanguage): String = when (language) {
        AppLanguage.PT -> "Atenção atrás: $carDesc colado!"
        AppLanguage.EN -> "Watch out behind: $carDesc right on your tail!"
        AppLanguage.ES -> "¡Atención detrás: $carDesc pegado!"
        AppLanguage.FR -> "Attention derrière : $carDesc collé !"
    }

    /**
     * A rival on a different lap is described by the absolute lap difference; on the same lap, by
     * gap and trend. The text is blank when the rival is out of reach or the gap is null. The side
     * comes from rivalAFrente, not from the sign of rivalLapsDiff.
     */
    private fun rivalPhrase(
        rivalGap: Double?, rivalTrend: Trend, rivalLapsDiff: Int, rivalAFrente: Boolean,
        gapV: Double, lang: AppLanguage
    ): String {
        if (rivalLapsDiff == 0 && foraDeAlcance(rivalGap, gapV)) return ""
        if (rivalLapsDiff != 0) {
            val voltas = contagemDeVoltas(rivalLapsDiff.absoluteValue, lang)
            return when (lang) {
                AppLanguage.PT -> if (rivalAFrente) "Rival à frente a $voltas" else "Rival atrás a $voltas"
                AppLanguage.EN -> if (rivalAFrente) "Rival $voltas ahead" else "Rival $voltas behind"
                AppLanguage.ES -> if (rivalAFrente) "Rival delante a $voltas" else "Rival detrás a $voltas"
                AppLanguage.FR -> if (rivalAFrente) "Rival devant à $voltas" else "Rival derrière à $voltas"
            }
        }
        val gap = rivalGap?.let { spokenGap(it, lang) } ?: return ""
        val tend = when (rivalTrend) {
            Trend.GAINING -> when (lang) { AppLanguage.PT -> ", a recuperar"; AppLanguage.EN -> ", catching up"; AppLanguage.ES -> ", recortando"; AppLanguage.FR -> ", en train de revenir" }
            Trend.LOSING -> when (lang) { AppLanguage.PT -> ", a perder"; AppLanguage.EN -> ", falling back"; AppLanguage.ES -> ", perdiendo"; AppLanguage.FR -> ", en train de perdre" }
            else -> ""
        }
        return when (lang) {
            AppLanguage.PT -> if (rivalAFrente) "Rival à frente a $gap$tend" else "Rival atrás a $gap$tend"
            AppLanguage.EN -> if (rivalAFrente) "Rival $gap ahead$tend" else "Rival $gap behind$tend"
            AppLanguage.ES -> if (rivalAFrente) "Rival delante a $gap$tend" else "Rival detrás a $gap$tend"
            AppLanguage.FR -> if (rivalAFrente) "Rival devant à $gap$tend" else "Rival derrière à $gap$tend"
        }
    }

    /**
     * Keeps the target's last six lap times oldest first, the opposite order from
     * competitorLapHistory.
     */
    private fun rememberLap(lapSec: Double) {
        recentLaps.addLast(lapSec)
        while (recentLaps.size > 6) recentLaps.removeFirst()
    }

    // três voltas regulares, sem carros a menos de 4 s e não dito há pelo menos 4 voltas
    private fun podeDizerRitmoEstavel(me: CompetitorTelemetry, frontGap: Double?, backGap: Double?): Boolean {
        // A null gap counts as 0, so having no car ahead or behind blocks the cue just like a car
        // within 4 s.
        if ((frontGap ?: 0.0) <= 4.0 || (backGap ?: 0.0) <= 4.0) return false
        val laps = recentLaps.takeLast(3)
        if (laps.size < 3) return false
        // Example: 20.1, 20.6 and 20.4 spread 0.5 s and count as regular; 20.1 and 21.0 in the
        // same three spread 0.9 s and do not.
        if (laps.max() - laps.min() > 0.8) return false
        // The cue's own confirmation sets lastStableCueLap, so a stable cue dropped by the budget
        // does not restart this wait.
        if (me.completedLaps - lastStableCueLap < 4) return false
        return me.completedLaps % 2 == 0  // só em voltas pares
    }

    private fun stablePhrase(l: AppLanguage): String = when (l) {
        AppLanguage.PT -> "Ritmo estável"
        AppLanguage.EN -> "Steady pace"
        AppLanguage.ES -> "Ritmo estable"
        AppLanguage.FR -> "Rythme régulier"
    }

    private fun isTailGap(gapTxt: String) =
        gapTxt == "colado" || gapTxt == "on your tail" || gapTxt == "pegado" || gapTxt == "collé"

    // volta com mais do dobro da referência (média ou best)
    private fun isOutlierLap(me: CompetitorTelemetry): Boolean {
        // The reference is the reported average lap, or else the mean of the stored laps without
        // the newest one, which is the lap being judged. With no earlier laps the mean is NaN and
        // the check returns false.
        val ref = me.averageLapSec.takeIf { it > 0 }
            ?: recentLaps.dropLast(1).average().takeIf { !it.isNaN() }
            ?: return false
        // A positive best caps the reference. Example: average 20 and best 18 give base 18, so a
        // lap over 36 s is an outlier.
        val base = if (me.bestLapSec > 0) ref.coerceAtMost(me.bestLapSec) else ref
        return me.lastLapSec > base * 2.0
    }

    /**
     * Queda de ritmo: média das últimas 3 voltas face ao teu próprio best.
     * Se alguma dessas voltas passar do dobro da média, não conta.
     * Sem 3 voltas = sem valor.
     */
    private fun paceDeltaLast3(me: CompetitorTelemetry): Double? {
        if (recentLaps.size < 3 || me.bestLapSec <= 0) return null
        val laps = recentLaps.takeLast(3)
        val avg = laps.average()
        // Example: 20, 20 and 90 have a mean of 43.3, and 90 > 86.7, so there is no value; 20, 21
        // and 45 keep all three.
        if (laps.any { it > 2.0 * avg }) return null
        // Positive means the recent average is slower than the best.
        return avg - me.bestLapSec
    }

    private fun orcamentoDaVoltaSec(me: CompetitorTelemetry): Double {
        val base = me.lastLapSec.takeIf { it > 0 } ?: me.averageLapSec.takeIf { it > 0 } ?: 30.0
        // Example: a 22 s lap gives 8.8 s; a 10 s lap gives 4.0, raised to 6; a 40 s lap gives 16,
        // lowered to 12. With no lap data, the 30 s default gives 12.
        val fatia = (base * 0.40).coerceIn(6.0, 12.0)
        return fatia
    }

    /**
     * Escolhe o que cabe no orçamento, por importância (a primeira parte de
     * importância 1 entra sempre). Uma importância que ficou de fora passa a
     * ter só 80% do orçamento até voltar a caber. As escolhidas só são
     * confirmadas no fim.
     */
    private fun escolherPorOrcamento(partes: List<ParteDaFrase>, orcamentoSec: Double): String {
        val escolhidas = mutableListOf<ParteDaFrase>()
        var usado = 0.0
        for (parte in partes.sortedBy { it.importancia }) {
            val duracao = duracaoFaladaSec(parte.texto)
            // Sorting puts importance 1 first, and escolhidas is empty only until the first part
            // is taken, so at most one part is ever forced in.
            val obrigatoria = parte.importancia == 1 && escolhidas.isEmpty()
            // Example: a budget of 8 s with parts of 2, 3 and 4 s at importance 1, 2 and 4. The
            // first two fit (5 s), but the third would make 9, so importance 4 is dropped and
            // marked, and next time its cumulative limit is 6.4 s.
            val limite = if (parte.importancia in partesSuprimidas) orcamentoSec * 0.8 else orcamentoSec
            if (obrigatoria || usado + duracao <= limite) {
                escolhidas.add(parte)
                usado += duracao
                partesSuprimidas.remove(parte.importancia)
            } else {
                // All parts sharing a dropped importance share the mark, since the set holds
                // levels rather than individual parts.
                partesSuprimidas.add(parte.importancia)
            }
        }
        escolhidas.forEach { it.confirmar() }
        return escolhidas.joinToString(". ") { it.texto }
    }

    private fun estimateLapsRemaining(rawRemaining: String, me: CompetitorTelemetry): Int {
        val remainingSec = parseDuration(rawRemaining) ?: return 0
        val laps = me.averageLapSec.takeIf { it > 0 } ?: me.lastLapSec.takeIf { it > 0 } ?: return 0
        // Example: 95 s left at a 20 s average gives ceil(4.75) = 5. A time that cannot be parsed,
        // or no lap time, gives 0, which turns off the lap count in remainingTimeCue and the
        // target-gain cue.
        return ceil(remainingSec / laps).toInt()
    }
}
