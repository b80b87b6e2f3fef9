/*
 * Checks the parsing rules of the timing sources on fixed inputs, with no network. It covers time
 * and gap strings, AJAX report replies, protobuf frames built with Proto and the live-client event
 * frames. It also covers how EverlapsLiveState orders positions.
 */
package com.elbevo.coach.data.remote

import com.elbevo.coach.data.Proto.field
import com.elbevo.coach.data.remote.everlaps.EverlapsHeatConfig
import com.elbevo.coach.data.remote.everlaps.EverlapsLiveState
import com.elbevo.coach.data.remote.everlaps.EverlapsMessage
import com.elbevo.coach.data.remote.everlaps.EverlapsProto
import com.elbevo.coach.data.remote.everlaps.EverlapsStanding
import com.elbevo.coach.data.remote.liverc.LiveRcLiveClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ParsingRulesTest {

    @Test
    fun timeStringsGapsAndPercentages() {
        assertEquals(56.221, ElbeVoTimingParsers.timeToSeconds("56.221"), 1e-9)
        // A leading space and a comma decimal are accepted, so 1:05,984 is 60 + 5.984 = 65.984;
        // three parts add hours, 3600 + 120 + 5.5.
        assertEquals(65.984, ElbeVoTimingParsers.timeToSeconds(" 1:05,984"), 1e-9)
        assertEquals(3725.5, ElbeVoTimingParsers.timeToSeconds("1:02:05.5"), 1e-9)
        // Empty, malformed and non-time text all give 0.0, never null.
        assertEquals(0.0, ElbeVoTimingParsers.timeToSeconds(""), 0.0)
        assertEquals(0.0, ElbeVoTimingParsers.timeToSeconds("1::2"), 0.0)
        assertEquals(0.0, ElbeVoTimingParsers.timeToSeconds("DNF"), 0.0)
        // A leading plus sign is dropped, and a zero gap stays 0.0 rather than null.
        assertEquals(0.523, ElbeVoTimingParsers.gapOrNull("+0.523")!!, 1e-9)
        assertEquals(0.0, ElbeVoTimingParsers.gapOrNull("0.000")!!, 0.0)
        // Lap-count gaps and dashes carry no time, so they give null; each string doubles as the
        // assertion message.
        listOf("", "-", "2L", "1 Lap").forEach { assertNull(it, ElbeVoTimingParsers.gapOrNull(it)) }
        assertEquals(98.5, ElbeVoTimingParsers.percentOrNull("98,5%")!!, 1e-9)
        assertNull(ElbeVoTimingParsers.doubleOrNull(" "))
    }

    @Test
    fun ajaxRepliesJoinTheirFragmentsAndCountOnlyANumericRecordCount() {
        // Fragments in a DATA array are joined, so their text reads "a b"; RECORDCOUNT 42 is taken
        // as is.
        val (doc, count) = ElbeVoParsers.unwrapReportHtml("""{"DATA":["<p>a</p>","<p>b</p>"],"RECORDCOUNT":[42]}""")
        assertEquals("a b" to 42, doc.text() to count)
        // DATA may also be a single string, and a non-numeric count gives 0, as a missing one does
        // on the next line.
        assertEquals("c" to 0, ElbeVoParsers.unwrapReportHtml("""{"DATA":"<p>c</p>","RECORDCOUNT":["x"]}""").let { it.first.text() to it.second })
        assertEquals("" to 0, ElbeVoParsers.unwrapReportHtml("""{"DATA":[]}""").let { it.first.text() to it.second })
    }

    @Test
    fun everlapsEnvelopesFlattenInOrderAndSkipUnknownFields() {
        // Three field-1 envelopes carry, in order, field 3, field 1 and field 2, which decode as
        // lap passing, status and standings. The top-level field 7 and the field 99 inside the
        // last envelope must be skipped.
        val frame = field(1, field(3, field(1, 9), field(2, 4)), field(1, field(1, 2), field(6, field(1, 3)))) +
            field(7, "ignored") + field(1, field(99, 5), field(2, field(1, field(1, 9), field(7, field(1, 5), field(2, 4000)))))
        val messages = EverlapsProto.decode(frame).messages
        assertEquals(listOf("LapPassing", "Status", "Standings"), messages.map { it::class.simpleName })
        val status = (messages[1] as EverlapsMessage.Status).value
        // Status 2 comes from its field 1 and laps elapsed 3 from the nested field 6; fields not
        // sent stay null.
        assertEquals(listOf<Int?>(2, 3, null, null), listOf(status.status, status.lapsElapsed, status.timeRemainingMs, status.lapsRemaining))
        // Diffs are zigzag: 5 is -3 laps, 4000 is +2000 ms.
        val standing = (messages[2] as EverlapsMessage.Standings).value.single()
        assertEquals(listOf(9L, -3L, 2000L), listOf(standing.uid, standing.diffLaps.toLong(), standing.diffMs.toLong()))
        // The same frame given as a lowercase hex string must decode to the same number of
        // messages.
        assertEquals(EverlapsProto.decode(frame).messages.size, EverlapsProto.decode(frame.joinToString("") { "%02x".format(it) }).messages.size)
    }

    @Test
    fun liveRcFramesNeedTheEventPrefixAndAnObjectPayload() {
        // A 5::: frame with an object payload yields its name and first argument; the 3::: frame
        // below yields null.
        assertEquals("updateClockData" to "a", LiveRcLiveClient.parseEvent("""5:::{"name":"updateClockData","args":["a"]}"""))
        assertNull(LiveRcLiveClient.parseEvent("""3:::{"name":"x"}"""))
        // String values are kept, and a non-string value becomes an empty string; a payload that
        // is not an object gives an empty map.
        assertEquals(mapOf("p1" to "row", "p2" to ""), LiveRcLiveClient.parseDriverMap("""{"p1":"row","p2":{"x":1}}"""))
        assertEquals(emptyMap<String, String>(), LiveRcLiveClient.parseDriverMap("[1]"))
    }

    @Test
    fun everlapsPositionsFollowLapsThenTimeAfterAnOvertake() {
        val state = EverlapsLiveState()
        state.apply(EverlapsMessage.HeatConfig(EverlapsHeatConfig(heatName = "Heat 1")))
        state.apply(EverlapsMessage.Standings(listOf(EverlapsStanding(1, laps = 3, timeMs = 90_000), EverlapsStanding(2, laps = 3, timeMs = 91_000))))
        // The second update carries only pilot 2, yet pilot 1 keeps its earlier 3 laps. Four laps
        // beat three despite the larger time, so the positions swap. Names that were never sent
        // come out as "Piloto" plus the uid.
        val snapshot = state.apply(EverlapsMessage.Standings(listOf(EverlapsStanding(2, laps = 4, timeMs = 119_000))))!!
        assertEquals(listOf("Piloto 2" to 1, "Piloto 1" to 2), snapshot.competitors.map { it.pilotName to it.position })
    }
}
