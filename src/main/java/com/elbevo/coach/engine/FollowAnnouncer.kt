package com.elbevo.coach.engine

import com.elbevo.coach.data.local.AppLanguage
import com.elbevo.coach.domain.model.CompetitorTelemetry
import com.elbevo.coach.domain.model.LineState
import com.elbevo.coach.domain.model.RaceSnapshot

class FollowAnnouncer(initial: FollowConfig = FollowConfig()) {
    @Volatile
    var config: FollowConfig = initial
        private set

    fun setConfig(config: FollowConfig) { this.config = config }
    private val lastLaps = mutableMapOf<String, Int>()
    private val announcedLaps = mutableMapOf<String, Int>()
    private var sessionKey: String? = null
    private var announcedSession: String? = null
    private var announcedHeatEnd = false
    private var viuACorrer = false // só anuncia fim de manga se a manga chegou a correr
    private val announcedSummaries = mutableSetOf<String>()

    // Unifica o mesmo carro identificado ora pelo transponder ora pelo nome.
    // Alias → identidade canónica; qualquer cruzamento liga.
    private val identidadePorAlias = mutableMapOf<String, String>()

    private fun identidadeDe(c: CompetitorTelemetry): String {
        val aliases = listOf(
            c.transponder.trim().takeIf { it.isNotBlank() },
            c.pilotName.trim().takeIf { it.isNotBlank() },
        ).filterNotNull()
        if (aliases.isEmpty()) return c.followKey()
        // Reuse the identity already linked to either alias, otherwise take the first alias, which
        // is the transponder when present. A car first seen as transponder "123" and later only by
        // name keeps identity "123" once both have appeared together. Alias keys are lowercased,
        // but the identity keeps its case.
        val id = aliases.firstNotNullOfOrNull { identidadePorAlias[it.lowercase()] } ?: aliases.first()
        aliases.forEach { identidadePorAlias[it.lowercase()] = id }
        return id
    }

    fun onSnapshot(snapshot: RaceSnapshot, foco: FocoDoPiloto = FocoDoPiloto()): FollowOutcome {
        val comps = snapshot.competitors
        if (comps.isEmpty()) return FollowOutcome()

        val session = snapshot.header.sessionName.trim().ifBlank { snapshot.header.eventName.trim() }
        val maxAtual = comps.maxOfOrNull { it.completedLaps } ?: 0
        val maxAntigo = lastLaps.values.maxOrNull() ?: 0
        // Sessão nova: muda o nome, ou os contadores "recomeçaram" bem abaixo do que
        // tinhamos (nova manga com o mesmo nome, p.ex. "Prática Livre").
        val resetSessao =
            (maxAntigo >= 2 && maxAtual + 1 < maxAntigo)
        if (session != sessionKey || resetSessao) {
            // Mesma sessão que ainda não chegou a correr: mantém announcedSession
            // para não repetir o nome da sessão.
            val novaMaiado =
                session == sessionKey && !viuACorrer
            sessionKey = session
            lastLaps.clear()
            announcedLaps.clear()
            if (!novaMaiado) announcedSession = null
            announcedHeatEnd = false
            viuACorrer = false
            announcedSummaries.clear()
            // Cleared so aliases from an earlier heat cannot link different cars.
            identidadePorAlias.clear()
        }
        if (snapshot.header.isRunning) viuACorrer = true

        // Nada ligado?
        if (config.mode == FollowMode.OFF && foco.vazio) {
            // Laps are still recorded while off, so switching on later does not treat every car's
            // count as a new lap.
            comps.forEach { lastLaps[identidadeDe(it)] = it.completedLaps }
            announcedLaps.clear()
            announcedSession = null
            announcedHeatEnd = false
            announcedSummaries.clear()
            return FollowOutcome()
        }

        // Sessão nova/alterada → diz o nome (uma vez por sessão), só com as
        // bordas da manga ligadas.
        var sessionLabel: SessionLabel? = null
        if (announcedSession != session && session.isNotBlank() && config.dizerBordasDaManga) {
            announcedSession = session
            sessionLabel = parseSessionLabel(session)
        }

        val laps = mutableListOf<FollowLap>()
        val summariesNew = mutableListOf<String>()

        // Fim de manga: cronómetro parado ou remaining a 0:00, depois de a manga
        // ter chegado a correr.
        val remainingParado =
            snapshot.header.remaining == "0:00" || snapshot.header.remaining == "00:00"
        val mangaTerminada =
            (!snapshot.header.isRunning || remainingParado) && viuACorrer
        // This fires at most once per session, even when no leader is found and the text ends up
        // null.
        val heatEnd = if (!announcedHeatEnd && mangaTerminada && comps.isNotEmpty() &&
            config.dizerBordasDaManga
        ) {
            announcedHeatEnd = true
            val lider = comps.minByOrNull { if (it.position > 0) it.position else Int.MAX_VALUE }
            lider?.let {
                val nome = shortPilotName(it.pilotName)
                when (config.language) {
                    AppLanguage.PT -> "Manga terminada, ganhou $nome"
                    AppLanguage.EN -> "Heat finished, $nome won"
                    AppLanguage.ES -> "Manga finalizada, ha ganado $nome"
                    AppLanguage.FR -> "Manche terminée, $nome a gagné"
                }
            }
        } else null

        // Cars with position 0 or below go last.
        comps.sortedBy { if (it.position > 0) it.position else Int.MAX_VALUE }.forEach { c ->
            val key = c.followKey()
            val ident = identidadeDe(c)
            // Read before overwriting it. A car's first sighting has a null previous count, so it
            // never announces a lap.
            val previous = lastLaps[ident]
            lastLaps[ident] = c.completedLaps

            val seguido = isFollowed(c)
            // Piloto em foco, independente do modo de seguimento.
            val directo = foco.corresponde(c)
            val comVoz = seguido || directo
            // Resumo só do piloto em foco ou do líder, com as bordas da manga ligadas.
            val comBorda = config.dizerBordasDaManga &&
                (directo || c.position == 1)
            // Resumo quando a corrida parou ou o carro terminou: contagem de voltas,
            // tempo absoluto e melhor volta.
            val fimDeManga = !snapshot.header.isRunning ||
                c.state == LineState.FINISHED
            if (comVoz && comBorda && fimDeManga &&
                viuACorrer && ident !in announcedSummaries &&
                c.completedLaps > 0
            ) {
                // One summary per identity per session.
                announcedSummaries.add(ident)
                val n = shortPilotName(c.pilotName)
                val total = spokenDuration(c.absoluteSec.toInt(), config.language)
                val best = spokenTime(c.bestLapSec, language = config.language)
                val voltas = contagemDeVoltas(c.completedLaps, config.language)
                summariesNew.add(
                    when (config.language) {
                        AppLanguage.PT -> "$n terminou: $voltas, $total, melhor volta $best"
                        AppLanguage.EN -> "$n finished: $voltas, $total, best lap $best"
                        AppLanguage.ES -> "$n ha terminado: $voltas, $total, mejor vuelta $best"
                        AppLanguage.FR -> "$n a terminé : $voltas, $total, meilleur tour $best"
                    },
                )
            }

            // Volta nova de um seguido.
            if (previous != null && c.completedLaps > previous && seguido) {
                // lastLaps is already updated, so a lap skipped here is never announced later.
                if (c.lastLapSec <= 0.0) return@forEach
                // Já anunciou esta volta: nunca repetir.
                val ja = announcedLaps[ident]
                // Guards against a count that drops and climbs back within the session.
                if (ja != null && c.completedLaps <= ja) return@forEach
                announcedLaps[ident] = c.completedLaps
                // The gap is only given for cars behind the leader, and only when it is positive.
                val attack = if (c.position > 1)
                    c.gapToPreviousSec?.takeIf { it > 0 } else null
                laps.add(
                    FollowLap(
                        key = key,
                        carNumber = c.carNumber,
                        pilotName = c.pilotName,
                        position = c.position,
                        lapNumber = c.completedLaps,
                        lapSec = c.lastLapSec,
                        gapToFrontSec = attack,
                        c.position == 1,
                    ),
                )
            }
        }
        return FollowOutcome(sessionLabel, laps, heatEnd, summariesNew)
    }

    fun followedCount(snapshot: RaceSnapshot): Int = when (config.mode) {
        FollowMode.OFF -> 0
        FollowMode.ALL -> snapshot.competitors.size
        FollowMode.SELECTED -> snapshot.competitors.count { it.followKey() in config.keys }
    }

    /** Estilo de anúncio conforme o atraso da fila de voz. */
    fun styleFor(atrasoDaFilaSec: Double): FollowStyle {
        val t = atrasoDaFilaSec
        return when {
            // A 5 s queue delay gives SHORT, and 8 s or more gives MINIMAL.
            t >= 8.0 -> FollowStyle.MINIMAL
            t >= 3.0 -> FollowStyle.SHORT
            else -> FollowStyle.FULL
        }
    }

    fun reset() {
        lastLaps.clear(); announcedLaps.clear(); sessionKey = null
        announcedSession = null; announcedHeatEnd = false; viuACorrer = false
        announcedSummaries.clear()
        identidadePorAlias.clear()
    }

    private fun isFollowed(c: CompetitorTelemetry): Boolean = when (config.mode) {
        FollowMode.OFF -> false
        FollowMode.ALL -> true
        // ifBlank turns blank fields into null, so an empty transponder or name never matches a
        // selected key.
        FollowMode.SELECTED -> config.keys.contains(c.transponder.ifBlank { null })
            || config.keys.contains(c.pilotName.ifBlank { null })
    }
}
