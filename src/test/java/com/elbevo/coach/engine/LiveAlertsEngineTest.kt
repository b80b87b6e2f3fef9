/*
 * Tests LiveAlertsEngine: for the focused pilot, each new lap produces localized alerts of the
 * enabled types. corrida builds a four-car field in which Rui and Bruno swap second and third. The
 * first snapshot is only a baseline, and a repeated lap count is silent. A config change swaps
 * both the alert set and the language.
 */
package com.elbevo.coach.engine

import com.elbevo.coach.data.local.AppLanguage
import com.elbevo.coach.engine.LiveAlertType.GAP_AHEAD
import com.elbevo.coach.engine.LiveAlertType.GAP_BEHIND
import com.elbevo.coach.engine.LiveAlertType.LAP_TIME
import com.elbevo.coach.engine.LiveAlertType.POSITION_CHANGE
import com.elbevo.coach.engine.LiveAlertType.THREAT_BEHIND
import org.junit.Assert.assertEquals
import org.junit.Test

class LiveAlertsEngineTest {

    /**
     * The focus is given in lower case and still matches "Rui Costa".
     */
    private val foco = FocoDoPiloto(nome = "rui costa")

    /**
     * Bruno takes whichever of second and third Rui does not hold. gapTras lands on the car
     * directly behind Rui: Bruno when Rui is second, Carla when Rui is third.
     */
    private fun corrida(ruiPos: Int, laps: Int, gapRui: Double, gapTras: Double) = snap(
        car(1, "A1", "Ana Maria Alves", laps, 42.5),
        car(if (ruiPos == 2) 3 else 2, "B1", "Bruno Brito", laps, 44.0, gapPrev = if (ruiPos == 2) gapTras else 5.0),
        car(ruiPos, "T7", "Rui Costa", laps, 43.8, best = 43.0, gapPrev = gapRui),
        car(4, "C1", "Carla Cruz", laps, 45.0, gapPrev = if (ruiPos == 3) gapTras else 6.0),
    )

    @Test
    fun focusedPilotsLapGivesLocalizedAlertsAfterTheFirstObservedLap() {
        val engine = LiveAlertsEngine()
        engine.setConfig(LiveAlertConfig(enabled = setOf(LAP_TIME, POSITION_CHANGE, GAP_AHEAD, GAP_BEHIND, THREAT_BEHIND)))

        // The first observed lap only sets a baseline, so no alerts come out.
        assertEquals(emptyList<String>(), engine.onSnapshot(corrida(ruiPos = 3, laps = 2, gapRui = 2.0, gapTras = 0.9), foco))
        // Moving from third to second on a new lap gives, in order, the lap time, the position
        // change, the gap ahead, the gap behind and, at 0.8 s, the threat behind.
        assertEquals(
            listOf(
                "Rui Costa, quarenta e três e oito", "subiu a segundo", "a um segundo e duas décimas de Ana Alves",
                "Bruno Brito a oito décimas atrás", "Bruno Brito colado atrás",
            ),
            engine.onSnapshot(corrida(ruiPos = 2, laps = 3, gapRui = 1.2, gapTras = 0.8), foco),
        )
        // Without a new lap, even an unchanged field gives nothing.
        assertEquals(emptyList<String>(), engine.onSnapshot(corrida(ruiPos = 2, laps = 3, gapRui = 1.2, gapTras = 0.8), foco))

        engine.setConfig(LiveAlertConfig(enabled = setOf(POSITION_CHANGE), language = AppLanguage.ES))
        // With only position changes enabled and Spanish selected, dropping to third gives a
        // single phrase.
        assertEquals(listOf("baja a tercero"), engine.onSnapshot(corrida(ruiPos = 3, laps = 4, gapRui = 1.0, gapTras = 2.0), foco))
    }
}
