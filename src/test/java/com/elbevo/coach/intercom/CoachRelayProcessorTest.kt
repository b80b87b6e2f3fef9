/*
 * CoachRelayProcessor parses each incoming JSON message and returns whether it acted on it. Phrase
 * messages go to the CoachPhraseSpeaker with their language, while analysis and team_settings
 * messages go to the signal callback under their type. The clock is fixed at 20 000 ms, so each
 * message's age is exact. Both speaking and signalling depend on the message being recent enough
 * and not already handled for the same id.
 */
package com.elbevo.coach.intercom

import com.elbevo.coach.data.local.AppLanguage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CoachRelayProcessorTest {
    private val spoken = mutableListOf<Pair<String, AppLanguage?>>()
    private val signals = mutableListOf<String>()
    private val processor = CoachRelayProcessor(
        object : CoachPhraseSpeaker {
            override fun speak(message: String, language: AppLanguage?) { spoken += message to language }
        },
        { type, _ -> signals += type },
        nowMs = { 20_000L },
    )

    /**
     * Builds a phrase message with its id, the text "box <id>", a language code and the time it
     * was sent.
     */
    private fun phrase(id: String, at: Long, lang: String = "EN") = """{"t":"phrase","id":"$id","text":"box $id","lang":"$lang","at":$at}"""

    @Test
    fun phrasesOlderThanEightSecondsOrRepeatedAreNotSpoken() {
        assertFalse(processor.onIncoming(phrase("a", at = 11_999)))
        assertTrue(processor.onIncoming(phrase("b", at = 12_000)))
        // The id "b" has already been spoken, so a later copy is dropped even though it is recent.
        assertFalse(processor.onIncoming(phrase("b", at = 19_000)))
        // A stale copy does not use up the id: a fresh resend is still spoken.
        assertTrue(processor.onIncoming(phrase("a", at = 19_000, lang = "XX")))
        // The unrecognised language code "XX" reaches the speaker as a null language.
        assertEquals(listOf("box b" to AppLanguage.EN, "box a" to null), spoken)
    }

    @Test
    fun staleAnalysesAndRepeatedTeamSignalsAreDropped() {
        // An analysis sent at 1 000 is 19 s old and is dropped; one sent at 19 000 is 1 s old and
        // is signalled.
        assertFalse(processor.onIncoming("""{"t":"analysis","at":1000}"""))
        assertTrue(processor.onIncoming("""{"t":"analysis","at":19000}"""))
        assertTrue(processor.onIncoming("""{"t":"team_settings","id":"s1"}"""))
        assertFalse(processor.onIncoming("""{"t":"team_settings","id":"s1"}"""))
        // A hello message and text that is not JSON both return false and send no signal.
        assertFalse(processor.onIncoming("""{"t":"hello","role":"PILOT"}"""))
        assertFalse(processor.onIncoming("not json"))
        assertEquals(listOf("analysis", "team_settings"), signals)
    }
}
