/*
 * Turns successive race snapshots into short, already-localised phrases about one focused driver,
 * chosen by the alert types enabled in the config. onSnapshot resets all tracked state when the
 * session key changes or the lap count drops back. It then finds the focused driver and the cars
 * directly ahead and behind in position order. It does nothing until that driver completes a new
 * lap, and the first lap it sees only seeds the references. Between calls it keeps mutable state:
 * last lap, position, best laps, gap histories, recent laps, battle and pit counters, and the
 * leader key. Snapshots must therefore arrive in race order, and only config is marked @Volatile.
 * The private helpers derive gaps, gap trends over a lap window, catch estimates and the
 * final-laps condition.
 */
package com.elbevo.coach.engine

import com.elbevo.coach.data.local.AppLanguage
import com.elbevo.coach.domain.model.CompetitorTelemetry
import com.elbevo.coach.domain.model.RaceSnapshot
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Motor de alertas ao vivo para o piloto em foco.
 *
 * Recebe snapshots da corrida e devolve frases curtas e já localizadas.
 */
class LiveAlertsEngine(initial: LiveAlertConfig = LiveAlertConfig()) {

    // ── Configuração e estado ────────────────────────────────────────────────────

    @Volatile var config: LiveAlertConfig = initial
        /**
         * Replaced only through setConfig, so callers can read the whole config but cannot assign
         * it directly.
         */
        private set

    /**
     * Swapping the config does not reset any tracked state; each check reads config when it runs,
     * so the change applies from the next evaluated lap.
     */
    fun setConfig(config: LiveAlertConfig) { this.config = config }
    /**
     * An alert type is active only while it is in config.enabled.
     */
    private fun on(type: LiveAlertType) = type in config.enabled

    // Estado de voltas.
    private var lastLap = -1
    /**
     * Last personal best seen for the focused driver; 0.0 means none recorded yet.
     */
    private var bestLapSec = 0.0
    // Posição já observada. Começa em 0 ("ainda não vimos"); o 1º snapshot com o piloto
    // preenche-a SEM emitir alerta — evita anunciar uma mudança de posição que houve antes
    // de começarmos a observar (ex.: o piloto já estava em 3º e aparece em 3º).
    private var lastPosition = 0
    // Histórico de gaps por volta (para deltas N voltas) e voltas completas recentes.
    private val aheadGaps = ArrayDeque<Double>()
    /**
     * Gap histories keep at most trendWindowLaps + 1 entries and are cleared whenever the gap
     * cannot be computed.
     */
    private val behindGaps = ArrayDeque<Double>()
    /**
     * The last five positive lap times of the focused driver, newest at the end.
     */
    private val recentLaps = ArrayDeque<Double>()
    /**
     * Makes the final-laps phrase a once-per-session announcement.
     */
    private var lastLapsAnnounced = false

    // Estado dos rivais / batalhas.
    private var lastRivalBattleTarget: String? = null
    /**
     * Counts consecutive new laps against the same close opponent; the battle phrase fires only
     * when it reaches exactly 2.
     */
    private var battleConsecutiveLaps = 0

    // Estado do piloto: consistência, manga.
    private var overallBestLapSec = 0.0 // melhor volta da manga até ao momento
    /**
     * Set once a consistency phrase is emitted, so that alert speaks at most once per session.
     */
    private var consistencyReported = false
    /**
     * Pit count and pit-time text already announced, compared against each new lap to detect a
     * fresh stop.
     */
    private var pitStopsReported = 0
    /**
     * Starts blank, so the first non-blank pitTime counts as a change.
     */
    private var pitTimeReported: String = ""

    // Estado do líder.
    private var lastLeaderKey: String? = null

    // Sessão corrente (reset quando muda de corrida / voltam a 0).
    private var sessionKey: String? = null

    /**
     * Clears per-session state but leaves sessionKey and config untouched; onSnapshot sets
     * sessionKey just before calling this.
     */
    fun reset() {
        lastLap = -1; lastPosition = 0; bestLapSec = 0.0
        aheadGaps.clear(); behindGaps.clear(); recentLaps.clear(); lastLapsAnnounced = false
        lastRivalBattleTarget = null; battleConsecutiveLaps = 0
        overallBestLapSec = 0.0; consistencyReported = false
        pitStopsReported = 0; pitTimeReported = ""
        lastLeaderKey = null
    }

    // ── Avaliação ────────────────────────────────────────────────────────────────

    /** Avalia o snapshot atual e devolve as frases a anunciar (já localizadas). */
    fun onSnapshot(snapshot: RaceSnapshot, foco: FocoDoPiloto): List<String> {
        // Returns before the session check, so an empty snapshot keeps all state intact.
        if (snapshot.competitors.isEmpty()) return emptyList()

        // Reinicia o estado se mudou a corrida ou se as voltas voltaram atrás (dados repostos).
        val key = snapshot.header.sessionName.ifBlank { snapshot.header.eventName }
        // The highest lap count in the whole field, used to detect data rolling back.
        val maxLap = snapshot.competitors.maxOfOrNull { it.completedLaps } ?: 0
        // Rollback needs a drop of more than one lap, e.g. lastLap 10 with maxLap 8 gives 9 < 10
        // and resets, while maxLap 9 gives 10 < 10 and does not; lastLap >= 2 keeps early laps
        // from triggering it.
        val sessionReset = lastLap >= 2 && maxLap + 1 < lastLap
        // A reset also happens on the very first call, because sessionKey starts null.
        if (key != sessionKey || sessionReset) { sessionKey = key; reset() }
        // Sem piloto em foco, não há a quem falar → silêncio.
        if (foco.vazio) return emptyList()

        // Drivers without a position (0 or less) sort last; sortedBy is stable, so they keep their
        // incoming order.
        val sorted = snapshot.competitors.sortedBy { if (it.position > 0) it.position else Int.MAX_VALUE }
        // The first competitor matched by foco is taken; if none matches, the call is silent.
        val me = sorted.firstOrNull { foco.corresponde(it) } ?: return emptyList()
        val myIdx = sorted.indexOf(me)
        // Neighbours come from list order, not from position numbers, and are null at either end
        // of the list.
        val ahead = sorted.getOrNull(myIdx - 1)
        val behind = sorted.getOrNull(myIdx + 1)
        // The leader is simply the first sorted entry.
        val leader = sorted.firstOrNull()

        // Melhor volta da manga.
        val heatBest = sorted.map { it.bestLapSec }.filter { it > 0.0 }.minOrNull() ?: 0.0
        if (heatBest > 0 && (overallBestLapSec == 0.0 || heatBest < overallBestLapSec)) {
            overallBestLapSec = heatBest
        }

        // Sem volta nova: só se preenchem as referências ainda por definir.
        if (me.completedLaps <= 0 || me.completedLaps <= lastLap) {
            // If the first sighting has zero laps, lastLap becomes 0, so the later lap 1 is not
            // treated as a first observation and alerts can fire on it without a seeded best lap
            // or leader.
            if (lastLap < 0) lastLap = me.completedLaps
            // Seeds the position only once; later no-lap snapshots do not overwrite it.
            if (lastPosition == 0) lastPosition = me.position
            return emptyList()
        }

        // True only when the driver already had completed laps on the first snapshot after a
        // reset.
        val firstObservation = lastLap < 0
        val newLap = me.completedLaps
        // Updated before any alert logic, so repeated snapshots of the same lap return early above
        // and each lap is evaluated once.
        lastLap = newLap

        // Gaps ao da frente e ao de trás, e a tendência de cada um.
        val adoptedRef = voltaDeReferenciaSec(me)
        // The focused driver is the car behind here, so gapAhead is their gap to the car in front.
        val gapAhead = gapTo(behindCar = me, aheadCar = ahead, adoptedRef = adoptedRef)
        val gapBehind = gapTo(behindCar = behind, aheadCar = me, adoptedRef = adoptedRef)
        // Histories are fed even on the first observation, so trends can exist from the next lap
        // on.
        val trendAhead = pushAndTrend(aheadGaps, gapAhead)
        val trendBehind = pushAndTrend(behindGaps, gapBehind)
        // Only positive lap times enter the window, capped at five.
        if (me.lastLapSec > 0) { recentLaps.addLast(me.lastLapSec); while (recentLaps.size > 5) recentLaps.removeFirst() }

        val lang = config.language
        val out = mutableListOf<String>()

        // A primeira volta observada só serve para estabelecer a referência (melhor volta,
        // posição, líder, gaps); nessa volta não se anuncia nada.
        if (firstObservation) {
            lastPosition = me.position
            if (me.bestLapSec > 0) bestLapSec = me.bestLapSec
            leader?.let { lastLeaderKey = it.followKey() }
            return emptyList()
        }

        // Tempo da volta.
        if (on(LiveAlertType.LAP_TIME) && me.lastLapSec > 0) {
            // Spoken every new lap while enabled, with the driver's full name.
            out.add("${me.pilotName}, ${spokenTime(me.lastLapSec, language = lang)}")
        }
        // Melhor volta pessoal.
        if (on(LiveAlertType.BEST_LAP) && me.bestLapSec > 0 && (bestLapSec == 0.0 || me.bestLapSec < bestLapSec - 0.001)) {
            // Needs an improvement of more than 0.001 s over the stored best, so rounding noise
            // does not re-announce the same time.
            bestLapSec = me.bestLapSec
            val label = when (lang) {
                AppLanguage.PT -> "melhor volta dele"
                AppLanguage.EN -> "personal best"
                AppLanguage.ES -> "su mejor vuelta"
                AppLanguage.FR -> "son meilleur tour"
            }
            out.add("$label, ${spokenTime(me.bestLapSec, language = lang)}")
        }
        // Melhor volta da manga.
        if (on(LiveAlertType.FASTEST_OF_HEAT) && me.lastLapSec > 0 && overallBestLapSec > 0 &&
            abs(me.lastLapSec - overallBestLapSec) < 0.001) {
            // Fires when the driver's last lap matches the heat best within 0.001 s, which
            // includes a heat best set by this lap.
            out.add(when (lang) {
                AppLanguage.PT -> "volta mais rápida da manga"
                AppLanguage.EN -> "fastest lap of the heat"
                AppLanguage.ES -> "vuelta más rápida de la manga"
                AppLanguage.FR -> "meilleur tour de la manche"
            })
        }
        // Última volta comparada com a média das três anteriores.
        if (on(LiveAlertType.LAP_COMPARISON) && recentLaps.size >= 4 && me.lastLapSec > 0) {
            // The newest entry is this lap, so it is dropped and the three before are averaged;
            // e.g. [60.0, 59.8, 60.2, 60.4, 59.5] averages 59.8, 60.2 and 60.4 to 60.13, and 59.5
            // is 0.63 faster.
            val avg = recentLaps.toList().dropLast(1).takeLast(3).average()
            if (avg > 0) {
                val diff = abs(me.lastLapSec - avg)
                // Differences under a tenth of a second are not announced.
                if (diff >= 0.1) {
                    val g = spokenGap(diff, lang)
                    if (me.lastLapSec < avg) {
                        out.add(when (lang) {
                            AppLanguage.PT -> "$g mais rápido que a média"
                            AppLanguage.EN -> "$g faster than average"
                            AppLanguage.ES -> "$g más rápido que la media"
                            AppLanguage.FR -> "$g plus rapide que la moyenne"
                        })
                    } else {
                        out.add(when (lang) {
                            AppLanguage.PT -> "$g mais lento que a média"
                            AppLanguage.EN -> "$g slower than average"
                            AppLanguage.ES -> "$g más lento que la media"
                            AppLanguage.FR -> "$g plus lent que la moyenne"
                        })
                    }
                }
            }
        }

        // Posição.
        if (on(LiveAlertType.POSITION_CHANGE) && lastPosition > 0 && me.position > 0 && me.position != lastPosition) {
            // A lower position number means gaining places.
            val up = me.position < lastPosition
            val ord = ordinalWord(me.position, lang)
            out.add(if (up) when (lang) {
                    AppLanguage.PT -> "subiu a $ord"
                    AppLanguage.EN -> "up to P${me.position}"
                    AppLanguage.ES -> "sube a $ord"
                    AppLanguage.FR -> "remonte $ord"
                }
                else when (lang) {
                    AppLanguage.PT -> "caiu para $ord"
                    AppLanguage.EN -> "down to P${me.position}"
                    AppLanguage.ES -> "baja a $ord"
                    AppLanguage.FR -> "retombe $ord"
                })
        }
        // Kept up to date even when POSITION_CHANGE is off, so enabling it later does not announce
        // a stale change.
        if (me.position > 0) lastPosition = me.position
        // Fires on laps 3, 6, 9 and so on; the field size counts every competitor, including those
        // without a position.
        if (on(LiveAlertType.PACK_POSITION) && me.completedLaps % 3 == 0) {
            val n = sorted.size
            out.add(when (lang) {
                AppLanguage.PT -> "${ordinalWord(me.position, lang)} de ${spokenNumber(n, lang)}"
                AppLanguage.EN -> "${ordinalWord(me.position, lang)} of $n"
                AppLanguage.ES -> "${ordinalWord(me.position, lang)} de ${spokenNumber(n, lang)}"
                AppLanguage.FR -> "${ordinalWord(me.position, lang)} sur ${spokenNumber(n, lang)}"
            })
        }

        // ── Rivais e batalhas ──
        if (on(LiveAlertType.RIVAL_BATTLE)) {
            // Gap abaixo de 1,0 s ao da frente ou ao de trás conta como luta.
            val oppName: String? = when {
                // The car ahead takes priority when both gaps are under 1.0 s.
                gapAhead != null && gapAhead < 1.0 -> ahead?.pilotName
                gapBehind != null && gapBehind < 1.0 -> behind?.pilotName
                else -> null
            }
            val opp = oppName
            if (opp == null) {
                // Any lap without a close opponent restarts the count.
                lastRivalBattleTarget = null; battleConsecutiveLaps = 0
            } else if (opp == lastRivalBattleTarget) {
                // Keeps counting past 2, so a sustained battle is announced only once until it
                // breaks.
                battleConsecutiveLaps++
                if (battleConsecutiveLaps == 2) {
                    val name = shortPilotName(opp)
                    out.add(when (lang) {
                        AppLanguage.PT -> "em luta com $name"
                        AppLanguage.EN -> "in battle with $name"
                        AppLanguage.ES -> "en lucha con $name"
                        AppLanguage.FR -> "en bataille avec $name"
                    })
                }
            } else {
                // A new opponent starts at 1, so announcing needs a second consecutive lap against
                // them; with RIVAL_BATTLE off these counters stay frozen.
                lastRivalBattleTarget = opp; battleConsecutiveLaps = 1
            }
        }
        // Announced every lap that has a usable gap.
        if (on(LiveAlertType.GAP_AHEAD) && ahead != null && gapAhead != null) {
            val name = shortPilotName(ahead.pilotName)
            val g = spokenGap(gapAhead, lang)
            out.add(when (lang) {
                AppLanguage.PT -> "a $g de $name"
                AppLanguage.EN -> "$g to $name"
                AppLanguage.ES -> "a $g de $name"
                AppLanguage.FR -> "à $g de $name"
            })
        }
        if (on(LiveAlertType.GAP_BEHIND) && behind != null && gapBehind != null) {
            val name = shortPilotName(behind.pilotName)
            val g = spokenGap(gapBehind, lang)
            out.add(when (lang) {
                AppLanguage.PT -> "$name a $g atrás"
                AppLanguage.EN -> "$name $g behind"
                AppLanguage.ES -> "$name a $g detrás"
                AppLanguage.FR -> "$name à $g derrière"
            })
        }
        // Fecho ao da frente / fuga.
        if (on(LiveAlertType.CLOSING_AHEAD) && ahead != null && gapAhead != null && trendAhead != null) {
            val name = shortPilotName(ahead.pilotName)
            // Trend delta is newest minus oldest gap, so a negative delta means the gap shrank;
            // e.g. history [1.8, 1.5, 1.2] gives delta -0.6 over 2 laps, recovered 0.6.
            val recovered = -trendAhead.delta
            if (recovered >= config.trendThresholdSec) {
                val g = spokenGap(recovered, lang); val n = spokenNumber(trendAhead.laps, lang)
                out.add(when (lang) {
                    AppLanguage.PT -> "a aproximar-se de $name, recuperou $g em $n voltas"
                    AppLanguage.EN -> "closing on $name, $g in ${trendAhead.laps} laps"
                    AppLanguage.ES -> "acercándose a $name, ha recuperado $g en $n vueltas"
                    AppLanguage.FR -> "revient sur $name, il a repris $g en $n tours"
                })
            } else if (trendAhead.delta >= config.trendThresholdSec) {
                // Reached only when the gap grew by at least the threshold over the window.
                out.add(when (lang) {
                    AppLanguage.PT -> "$name a fugir"
                    AppLanguage.EN -> "$name pulling away"
                    AppLanguage.ES -> "$name se escapa"
                    AppLanguage.FR -> "$name s'échappe"
                })
            }
        }
        // Ameaça dos de trás.
        if (on(LiveAlertType.THREAT_BEHIND) && behind != null && gapBehind != null && trendBehind != null) {
            val name = shortPilotName(behind.pilotName)
            // Positive when the car behind has reduced its gap over the window.
            val approached = -trendBehind.delta
            if (approached >= config.trendThresholdSec) {
                val g = spokenGap(approached, lang); val n = spokenNumber(trendBehind.laps, lang)
                out.add(when (lang) {
                    AppLanguage.PT -> "$name a chegar, ganhou $g em $n voltas"
                    AppLanguage.EN -> "$name closing, $g in ${trendBehind.laps} laps"
                    AppLanguage.ES -> "$name acercándose, ha ganado $g en $n vueltas"
                    AppLanguage.FR -> "$name revient, il a repris $g en $n tours"
                })
            } else if (gapBehind <= config.threatGapSec) {
                // With no strong trend, a gap at or under threatGapSec still counts as a threat.
                out.add(when (lang) {
                    AppLanguage.PT -> "$name colado atrás"
                    AppLanguage.EN -> "$name right there"
                    AppLanguage.ES -> "$name pegado detrás"
                    AppLanguage.FR -> "$name collé derrière"
                })
            }
        }
        // Estimativa de apanhar/ser apanhado.
        if (on(LiveAlertType.CATCH_ESTIMATE)) {
            // A non-null gapAhead implies ahead exists, because gapTo returns null without both
            // cars.
            catchLaps(gapAhead, trendAhead)?.let { laps ->
                val name = shortPilotName(ahead?.pilotName ?: "")
                val n = spokenNumber(laps, lang)
                val word = when (lang) {
                    AppLanguage.PT -> if (laps == 1) "volta" else "voltas"
                    AppLanguage.EN -> if (laps == 1) "lap" else "laps"
                    AppLanguage.ES -> if (laps == 1) "vuelta" else "vueltas"
                    AppLanguage.FR -> if (laps == 1) "tour" else "tours"
                }
                out.add(when (lang) {
                    AppLanguage.PT -> "apanha $name em $n $word"
                    // The English phrase uses digits, while the other languages use spokenNumber.
                    AppLanguage.EN -> "catches $name in $laps $word"
                    AppLanguage.ES -> "alcanza a $name en $n $word"
                    AppLanguage.FR -> "rattrape $name dans $n $word"
                })
            }
            // Same estimate from the car behind, with its closing rate on the focused driver.
            catchLaps(gapBehind, trendBehind)?.let { laps ->
                val name = shortPilotName(behind?.pilotName ?: "")
                val n = spokenNumber(laps, lang)
                val word = when (lang) {
                    AppLanguage.PT -> if (laps == 1) "volta" else "voltas"
                    AppLanguage.EN -> if (laps == 1) "lap" else "laps"
                    AppLanguage.ES -> if (laps == 1) "vuelta" else "vueltas"
                    AppLanguage.FR -> if (laps == 1) "tour" else "tours"
                }
                out.add(when (lang) {
                    AppLanguage.PT -> "$name apanha-o em $n $word"
                    AppLanguage.EN -> "$name catches him in $laps $word"
                    AppLanguage.ES -> "$name lo alcanza en $n $word"
                    AppLanguage.FR -> "$name le rattrape dans $n $word"
                })
            }
        }

        // ── Líder ──
        if (on(LiveAlertType.LEADER_GAP) && me.position > 1 && !foraDeAlcance(me.gapToFirstSec, adoptedRef)) {
            // Applies only off the lead and when foraDeAlcance does not reject the leader gap for
            // the adopted reference lap.
            val gap = me.gapToFirstSec
            if (gap != null && gap > 0) {
                val g = spokenGap(gap, lang)
                out.add(when (lang) {
                    AppLanguage.PT -> "a $g do líder"
                    AppLanguage.EN -> "$g to the leader"
                    AppLanguage.ES -> "a $g del líder"
                    AppLanguage.FR -> "à $g du leader"
                })
            }
        }
        if (on(LiveAlertType.LEADER_CHANGE) && leader != null) {
            // With no stored leader key, nothing is announced; the key is only seeded.
            val prev = lastLeaderKey
            if (prev != null && prev != leader.followKey()) {
                val name = shortPilotName(leader.pilotName)
                out.add(when (lang) {
                    AppLanguage.PT -> "passou a liderar $name"
                    AppLanguage.EN -> "$name leads"
                    AppLanguage.ES -> "pasa a liderar $name"
                    AppLanguage.FR -> "$name prend la tête"
                })
            }
            // The leader key is stored only while LEADER_CHANGE is enabled.
            lastLeaderKey = leader.followKey()
        }

        // ── Piloto ──
        val consistency = me.consistencyPct
        if (on(LiveAlertType.CONSISTENCY) && consistency != null && !consistencyReported &&
            me.completedLaps >= 5) {
            when {
                consistency > 90 -> {
                    out.add(when (lang) {
                        AppLanguage.PT -> "muito consistente"
                        AppLanguage.EN -> "very consistent"
                        AppLanguage.ES -> "muy consistente"
                        AppLanguage.FR -> "très régulier"
                    }); consistencyReported = true
                }
                consistency < 70 -> {
                    out.add(when (lang) {
                        AppLanguage.PT -> "voltas irregulares"
                        AppLanguage.EN -> "irregular laps"
                        AppLanguage.ES -> "vueltas irregulares"
                        AppLanguage.FR -> "tours irréguliers"
                    }); consistencyReported = true
                }
            }
        }
        // Uses the same average as the lap comparison, but flags only a last lap at least 0.5 s
        // slower, so both alerts can fire together.
        if (on(LiveAlertType.PACE_DROP) && recentLaps.size >= 4 && me.lastLapSec > 0) {
            val avg = recentLaps.toList().dropLast(1).takeLast(3).average()
            if (avg > 0 && me.lastLapSec - avg >= 0.5) {
                out.add(when (lang) {
                    AppLanguage.PT -> "ritmo a cair"
                    AppLanguage.EN -> "pace dropping"
                    AppLanguage.ES -> "ritmo cayendo"
                    AppLanguage.FR -> "baisse de rythme"
                })
            }
        }
        if (on(LiveAlertType.PIT_STOP) && (me.pitStops > pitStopsReported ||
                (me.pitTime.isNotBlank() && me.pitTime != pitTimeReported))) {
            // Stores both values, so the same stop is not announced again on the next lap.
            pitStopsReported = me.pitStops; pitTimeReported = me.pitTime
            out.add(when (lang) {
                AppLanguage.PT -> "entrou nas boxes"
                AppLanguage.EN -> "entered the pits"
                AppLanguage.ES -> "entró en boxes"
                AppLanguage.FR -> "rentré au stand"
            })
        }

        // ── Corrida ──
        if (on(LiveAlertType.LAST_LAPS) && !lastLapsAnnounced && isLastLaps(snapshot)) {
            // Marked before the phrase is added, so it is said once per session.
            lastLapsAnnounced = true
            out.add(when (lang) {
                AppLanguage.PT -> "últimas voltas"
                AppLanguage.EN -> "final laps"
                AppLanguage.ES -> "últimas vueltas"
                AppLanguage.FR -> "derniers tours"
            })
        }

        return out
    }

    // ── Helpers ──────────────────────────────────────────────────────────────────

    private fun gapTo(behindCar: CompetitorTelemetry?, aheadCar: CompetitorTelemetry?, adoptedRef: Double): Double? {
        // Either car missing means there is no gap.
        if (behindCar == null || aheadCar == null) return null
        // The direct gap to the previous car is used only when the cars are in adjacent positions;
        // otherwise cumulative times are compared on equal lap counts.
        val g = when {
            // Ideal: gap consecutivo, quando o carro vem logo atrás do outro.
            behindCar.gapToPreviousSec != null && behindCar.gapToPreviousSec!! > 0 &&
                behindCar.position == aheadCar.position + 1 -> behindCar.gapToPreviousSec!!
            // Fallback: diferença de tempos acumulados, só válida se ambos mostram a mesma
            // volta. Se nem isto der, não há gap confiável → null (e o trend zera).
            behindCar.absoluteSec - aheadCar.absoluteSec > 0 &&
                behindCar.completedLaps == aheadCar.completedLaps ->
                    behindCar.absoluteSec - aheadCar.absoluteSec
            else -> return null
        }
        // A gap rejected by foraDeAlcance for the reference lap counts as unknown.
        return if (foraDeAlcance(g, adoptedRef)) null else g
    }

    /**
     * Appends the gap and trims to trendWindowLaps + 1 entries; e.g. a window of 3 with gaps 2.0,
     * 1.8, 1.5, 1.4, 1.1 keeps [1.8, 1.5, 1.4, 1.1], giving delta -0.7 over 3 laps.
     */
    private fun pushAndTrend(history: ArrayDeque<Double>, gap: Double?): Trend? {
        // A missing gap clears the history, so the trend restarts once gaps return.
        if (gap == null) { history.clear(); return null }
        history.addLast(gap)
        while (history.size > config.trendWindowLaps + 1) history.removeFirst()
        // One entry is not enough to form a trend.
        if (history.size < 2) return null
        return Trend(delta = gap - history.first(), laps = history.size - 1)
    }

    /**
     * Projects laps until the gap closes at the average per-lap closing rate.
     */
    private fun catchLaps(gap: Double?, trend: Trend?): Int? {
        if (trend == null || gap == null || trend.laps <= 0) return null
        val perLapClosing = -trend.delta / trend.laps
        // Equivalent to requiring total closing over the window of at least trendThresholdSec;
        // e.g. -0.9 over 3 laps gives 0.3 per lap against a bar of 0.1 when the threshold is 0.3.
        if (perLapClosing < config.trendThresholdSec / trend.laps) return null
        // Guards against a zero or negative threshold letting a non-closing trend through.
        if (perLapClosing <= 0) return null
        // With a 1.2 s gap at 0.3 s per lap this gives 4 laps.
        val laps = (gap / perLapClosing).roundToInt()
        // Estimates outside one to eight laps are dropped.
        return laps.takeIf { it in 1..8 }
    }

    /** Aproxima "a bandeirada é a seguir" pelo tempo restante da sessão e a última volta. */
    private fun isLastLaps(snapshot: RaceSnapshot): Boolean {
        // Accepts "m:ss" or "h:mm:ss"; in the two-part form both fields must parse, while in the
        // three-part form unparsable minutes or seconds count as 0.
        val rem = snapshot.header.remaining
        if (rem.isBlank()) return false
        val secondsLeft: Int
        val parts = rem.split(":")
        secondsLeft = when (parts.size) {
            2 -> (parts[0].toIntOrNull() ?: return false) * 60 + (parts[1].toIntOrNull() ?: return false)
            3 -> (parts[0].toIntOrNull() ?: return false) * 3600 +
                 (parts[1].toIntOrNull() ?: 0) * 60 + (parts[2].toIntOrNull() ?: 0)
            else -> return false
        }
        // Uses the driver's most recent lap time as the lap length.
        val lastLap = recentLaps.lastOrNull() ?: return false
        // True only while the session runs and one to two laps' worth of time remain; e.g. a 62.4
        // s lap rounds to 62, allowing 1 to 124 seconds left.
        return snapshot.header.isRunning && lastLap > 0 && secondsLeft in 1..(lastLap.let { kotlin.math.abs(it).roundToInt() } * 2)
    }

    /**
     * delta is newest minus oldest gap in the window, and laps is the number of lap steps between
     * them.
     */
    private data class Trend(val delta: Double, val laps: Int)
}
