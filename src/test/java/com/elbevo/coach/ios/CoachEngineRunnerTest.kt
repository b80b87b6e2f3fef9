/*
 * CoachEngineRunner runs the coach engine for one transponder and language, passing each analysis
 * to a callback that here keeps only the phrase. The test checks a countdown spoken in English,
 * then, after setLanguage switches to French, the race start and a finish. A finish comes from a
 * FINISHED car in a stopped race and is spoken as the chequered flag with the final place, here
 * third.
 */
package com.elbevo.coach.ios

import com.elbevo.coach.data.local.AppLanguage
import com.elbevo.coach.domain.model.LineState
import com.elbevo.coach.engine.car
import com.elbevo.coach.engine.snap
import org.junit.Assert.assertEquals
import org.junit.Test

class CoachEngineRunnerTest {

    @Test
    fun runnerSpeaksInItsLanguageAndFollowsALanguageChange() {
        val frases = mutableListOf<String>()
        val runner = CoachEngineRunner("T5", null, AppLanguage.EN) { frases += it.audioPhrase }
        runner.onSnapshot(snap(car(3, "T5", "Eu", 0, 0.0), running = false, countdown = "0:30"))
        runner.setLanguage(AppLanguage.FR)
        runner.onSnapshot(snap(car(3, "T5", "Eu", 0, 0.0)))
        runner.onSnapshot(snap(car(3, "T5", "Eu", 0, 0.0, state = LineState.FINISHED, abs = 300.0), running = false))
        assertEquals(listOf("Race start in thirty seconds", "Course commencée", "Drapeau à damier. Tu as terminé troisième"), frases)
    }
}
