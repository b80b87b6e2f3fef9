/*
 * Feeds RaceCoachEngine a series of race snapshots, built with the shared snap and car helpers,
 * and checks each CoachAnalysis it returns through its callback. The engine keeps state from one
 * call to the next, so the order of snapshots in each test matters. Position changes are measured
 * against the previous snapshot, and a snapshot that repeats the last one still produces an
 * analysis, but with an empty phrase. The helpers fix the tracked car as transponder T5 and build
 * two rivals with set last and best lap times.
 */
package com.elbevo.coach.engine

import com.elbevo.coach.domain.model.CoachAnalysis
import com.elbevo.coach.domain.model.LineState
import org.junit.Assert.assertEquals
import org.junit.Test

class RaceCoachEngineTest {

    private val out = mutableListOf<CoachAnalysis>()
    /**
     * The callback appends every emitted analysis, and phrase() reads only the newest one, so each
     * assertion sees what the latest snapshot produced.
     */
    private val engine = RaceCoachEngine(targetTransponder = "T5") { out += it }

    /**
     * The transponder "T5" matches targetTransponder. best defaults to 42.1, so a 42.1 lap equals
     * the car's own best and is announced as its best lap.
     */
    private fun me(pos: Int, laps: Int, last: Double, best: Double = 42.1, gap: Double? = null, state: LineState = LineState.PASSED) =
        car(pos, "T5", "Eu Mesmo", laps, last, best, gap, state, number = 5)
    private fun ana(pos: Int, laps: Int, gap: Double? = null) = car(pos, "A1", "Ana Alves", laps, 42.5, 42.0, gap, number = 7)
    private fun bruno(pos: Int, laps: Int, gap: Double? = null) = car(pos, "B1", "Bruno Brito", laps, 44.9, 44.0, gap, number = 12)

    private fun phrase() = out.last().audioPhrase

    @Test
    fun lapLineGivesTheAnalysisAndNamesTheCarAheadWithItsGap() {
        // The tracked car is second, with a car ahead at 1.2 and a car behind at 3.0. The phrase
        // gives the lap time, then the car ahead with its number and a gap of 1.2 spoken as one
        // second and two tenths.
        engine.onSnapshot(snap(ana(1, 1), me(2, 1, 43.8, best = 43.0, gap = 1.2), bruno(3, 1, gap = 3.0)))

        // single() also proves that the first snapshot emits exactly one analysis.
        val a = out.single()
        assertEquals(listOf("Eu Mesmo", 2, 1, 43.8, "Ana Alves", 1.2, "Bruno Brito", 3.0, true),
            listOf(a.pilotName, a.position, a.lapNumber, a.lapTimeSec, a.frontPilotName, a.frontGapSec, a.backPilotName, a.backGapSec, a.isNewLap))
        assertEquals("quarenta e três e oito. Carro 7, Ana Alves à frente a um segundo e duas décimas", a.audioPhrase)
    }

    @Test
    fun overtakesAndLostPlacesAreSpokenOnceAsTheEvent() {
        engine.onSnapshot(snap(ana(1, 1), me(2, 1, 43.8, best = 43.0, gap = 1.2), bruno(3, 1, gap = 3.0)))
        // The car goes from second to first, so positionDelta is 2 - 1 = 1. Its 42.1 lap equals
        // its best, so the phrase also names the best lap and the race lead.
        val passou = snap(me(1, 2, 42.1), ana(2, 1, gap = 0.4), bruno(3, 1, gap = 2.0))
        engine.onSnapshot(passou)
        assertEquals(1, out.last().positionDelta)
        assertEquals("Passaste para primeiro. Boa! A tua melhor volta, quarenta e dois e um. Líder da corrida", phrase())

        // Repeating the same snapshot still emits an analysis, but its phrase is empty, so the
        // overtake is spoken only once.
        engine.onSnapshot(passou)
        assertEquals("", phrase())

        // From first to third, so positionDelta is 1 - 3 = -2, spoken as two places lost, followed
        // by the lap time, the pace needed per lap and the new car ahead.
        engine.onSnapshot(snap(ana(1, 3), bruno(2, 3), me(3, 3, 43.0, gap = 0.5)))
        assertEquals(-2, out.last().positionDelta)
        assertEquals(
            "Perdeste duas posições, terceiro. quarenta e três. " +
                "Precisas de ganhar uma décima por volta ao carro da frente. Carro 12, Bruno Brito à frente a cinco décimas",
            phrase(),
        )
    }

    @Test
    fun backCarIsAThreatUnderTheGapLimitAndOtherwiseAGapWithItsTrend() {
        // Each lap takes two snapshots. The rival crossing the line in the second one gives the
        // gap to report: 0.3, which falls under the threat limit and is announced as a warning.
        engine.onSnapshot(snap(me(1, 2, 42.1), ana(2, 1, gap = 0.4)))
        engine.onSnapshot(snap(me(1, 2, 42.1), ana(2, 2, gap = 0.3)))
        assertEquals("Atenção atrás: Carro 7, Ana Alves a três décimas!", phrase())

        engine.onSnapshot(snap(me(1, 3, 42.3), ana(2, 2, gap = 0.3)))
        // A gap of 0.02 is spoken as a word rather than as a number of tenths.
        engine.onSnapshot(snap(me(1, 3, 42.3), ana(2, 3, gap = 0.02)))
        assertEquals("Atenção atrás: Carro 7, Ana Alves colado!", phrase())

        // With threatGapSec set to null no gap counts as a threat, so the car behind is reported
        // with its gap. The gap shrinking from 2.0 to 1.5 gives the closing-in trend.
        engine.setConfig(engine.config.copy(threatGapSec = null))
        engine.onSnapshot(snap(me(1, 4, 42.2), ana(2, 3, gap = 2.0)))
        engine.onSnapshot(snap(me(1, 4, 42.2), ana(2, 4, gap = 1.5)))
        assertEquals("Atrás: Carro 7, Ana Alves a um segundo e cinco décimas, a aproximar-se", phrase())
    }

    @Test
    fun countdownCuesStartAndRemainingTimeMilestonesAreSaidOnce() {
        // announceRemainingTime has to be on for remaining-time milestones to be spoken. The car
        // on the grid has 0 laps and a 0.0 lap time.
        engine.setConfig(CoachConfig(announceRemainingTime = true))
        val grelha = me(4, 0, 0.0)
        engine.onSnapshot(snap(grelha, running = false, countdown = "0:30"))
        assertEquals("Arranque em trinta segundos", phrase())
        // The same countdown value again is silent, so each start cue is said only once.
        engine.onSnapshot(snap(grelha, running = false, countdown = "0:30"))
        assertEquals("", phrase())
        engine.onSnapshot(snap(grelha, running = false, countdown = "0:10"))
        assertEquals("Arranque em dez segundos", phrase())

        // The first snapshot with the race running announces the start. Going from 2:05 to 1:59
        // then crosses the two-minute mark, which is spoken.
        engine.onSnapshot(snap(grelha, remaining = "2:05"))
        assertEquals("Corrida iniciada", phrase())
        engine.onSnapshot(snap(grelha, remaining = "1:59"))
        assertEquals("Faltam dois minutos", phrase())
    }

    @Test
    fun missingTransponderWarnsOnceAndANewHeatSendsABlankAnalysis() {
        // No car in these snapshots carries T5. The first snapshot emits nothing; out.single()
        // after the second shows that the warning comes on the second and comes only once.
        engine.onSnapshot(snap(ana(1, 1), elapsed = "0:41"))
        engine.onSnapshot(snap(ana(1, 1), elapsed = "0:45"))
        val aviso = out.single()
        assertEquals(listOf("T5", LineState.LOST, "Atenção: transponder sem leitura"), listOf(aviso.pilotName, aviso.state, aviso.audioPhrase))

        // A new session name makes the engine emit a blank analysis: position 0, UNKNOWN state and
        // empty phrase. That brings the total to exactly two analyses.
        engine.onSnapshot(snap(ana(1, 0), session = "Final B"))
        assertEquals(listOf(0, LineState.UNKNOWN, ""), listOf(out.last().position, out.last().state, phrase()))
        assertEquals(2, out.size)
    }
}
