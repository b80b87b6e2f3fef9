/*
 * Tests FollowAnnouncer, which turns snapshots into spoken follow lines for chosen pilots. The
 * first snapshot of a session only sets a baseline and reports the session. A later snapshot with
 * more laps yields a FollowLap, which followPhrase renders in full, short or minimal style per
 * language. A stopped race yields the winner phrase and a summary for the focused pilot, and
 * styleFor picks the style from how many seconds the speech queue is behind.
 */
package com.elbevo.coach.engine

import com.elbevo.coach.data.local.AppLanguage
import com.elbevo.coach.domain.model.LineState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FollowAnnouncerTest {

    /**
     * SELECTED mode with key "T7" follows only the car with that transponder.
     */
    private val announcer = FollowAnnouncer().apply { setConfig(FollowConfig(mode = FollowMode.SELECTED, keys = setOf("T7"))) }
    /**
     * The class before "::" and the group letter are not spoken: this becomes "Manga: final, manga
     * dois".
     */
    private val sessao = "Elite :: Final A · Heat 2"

    /**
     * The name carries a country in brackets and a double space, which the spoken lines reduce to
     * "Rui Costa".
     */
    private fun rui(laps: Int, last: Double, state: LineState = LineState.PASSED) =
        car(2, "T7", "Rui (PT)  Costa", laps, last, best = 23.1, gapPrev = 0.8, state = state, number = 7, abs = 95.4)
    private fun lider(laps: Int) = car(1, "A1", "Ana Maria Alves", laps, 22.9, number = 1)

    @Test
    fun followedPilotsNewLapBecomesAFollowLineInEachStyle() {
        val primeira = announcer.onSnapshot(snap(lider(3), rui(3, 23.4), session = sessao))
        // The first snapshot has no earlier lap count to compare with, so it gives a session
        // phrase but no laps.
        assertTrue(primeira.laps.isEmpty())
        assertEquals("Manga: final, manga dois", followSessionPhrase(primeira.session!!, AppLanguage.PT))

        val volta = announcer.onSnapshot(snap(lider(4), rui(4, 23.5), session = sessao)).laps.single()
        assertEquals(FollowLap("T7", 7, "Rui (PT)  Costa", 2, 4, 23.5, 0.8, false), volta)
        // The full style speaks position, car number, cleaned name, lap time and the gap to the
        // car ahead: 0.8 becomes "a oito décimas da frente".
        assertEquals("Segundo, Carro sete, Rui Costa, vinte e três e cinco, a oito décimas da frente",
            followPhrase(volta, FollowStyle.FULL, AppLanguage.PT))
        assertEquals("Second, seven, twenty-three five", followPhrase(volta, FollowStyle.SHORT, AppLanguage.EN))
        // The short style drops name and gap, and the minimal style keeps only position and
        // number.
        assertEquals("Deuxième, sept", followPhrase(volta, FollowStyle.MINIMAL, AppLanguage.FR))

        // The same lap count again produces nothing.
        assertTrue(announcer.onSnapshot(snap(lider(4), rui(4, 23.5), session = sessao)).isEmpty)
    }

    @Test
    fun heatEndNamesTheWinnerAndSumsUpThePilotInFocus() {
        announcer.onSnapshot(snap(lider(3), rui(3, 23.4), session = sessao))
        val fim = announcer.onSnapshot(
            snap(lider(4), rui(4, 23.5, LineState.FINISHED), running = false, session = sessao),
            FocoDoPiloto(transponder = "T7"),
        )
        assertEquals("Manga terminada, ganhou Ana Alves", fim.heatEndPhrase)
        // The summary reads the absolute time 95.4 as one minute thirty-five seconds and the best
        // lap 23.1 as "vinte e três e um".
        assertEquals(listOf("Rui Costa terminou: 4 voltas, um minuto e trinta e cinco segundos, melhor volta vinte e três e um"), fim.summaries)
        // Queue delays of 0.5, 3 and 8 seconds select full, short and minimal.
        assertEquals(listOf(FollowStyle.FULL, FollowStyle.SHORT, FollowStyle.MINIMAL), listOf(0.5, 3.0, 8.0).map(announcer::styleFor))
    }

    @Test
    fun aCarWithNoPositionDoesNotWinTheHeat() {
        // A car at position 0 is listed first, yet the heat is won by the car at position 1.
        val semPosicao = car(0, "Z9", "Zé Sem Tempo", 0, 0.0)
        announcer.onSnapshot(snap(semPosicao, lider(3), rui(3, 23.4), session = sessao))
        val fim = announcer.onSnapshot(snap(semPosicao, lider(4), rui(4, 23.5), running = false, session = sessao))
        assertEquals("Manga terminada, ganhou Ana Alves", fim.heatEndPhrase)
    }
}
