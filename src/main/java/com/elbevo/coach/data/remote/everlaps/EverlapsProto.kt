/*
 * Decodes a protobuf chunk, given as raw bytes or a hex string, into the ordered EverlapsMessage
 * list that EverlapsLiveState.apply consumes. Each parser builds its own ProtoReader over a nested
 * byte slice and walks it with forEachField, calling the reader's methods inside the lambda.
 * Unmatched field numbers are handed to skip with their wire type. A field missing from the bytes
 * leaves the local default, and a scalar field that repeats keeps its last value. Wrapped integers
 * are nested messages whose value sits in field 1.
 */
package com.elbevo.coach.data.remote.everlaps

/** Tolerância para distinguir um salto do cronômetro de mera oscilação. */
internal const val RESTART_TOLERANCE_MS = 5_000

internal object EverlapsProto {

    /**
     * The hex path converts to bytes first, so both overloads share the same field handling.
     */
    fun decode(hex: String): EverlapsChunk = decode(hexToBytes(hex))

    fun decode(bytes: ByteArray): EverlapsChunk {
        val reader = ProtoReader(bytes)
        val messages = ArrayList<EverlapsMessage>()
        // At the top level only field 1 with wire type 2 carries an inner message. Each occurrence
        // appends its messages in wire order, and apply later sees them in that order.
        reader.forEachField { field, wireType ->
            when (field) {
                // wire type 2 = length-delimited
                1 -> if (wireType == 2) {
                    messages.addAll(parseMessage(readBytes()))
                } else skip(wireType)
                else -> skip(wireType)
            }
        }
        return EverlapsChunk(messages)
    }

    private fun parseMessage(bytes: ByteArray): List<EverlapsMessage> {
        val reader = ProtoReader(bytes)
        val out = ArrayList<EverlapsMessage>()
        reader.forEachField { field, wireType ->
            when (field) {
                // Fields 1, 2, 3 and 16 are read with readBytes whatever their wire type. Each
                // occurrence appends one message. A Status followed by Standings therefore yields
                // two entries, and apply builds a snapshot after each.
                1 -> out.add(EverlapsMessage.Status(parseStatus(readBytes())))
                2 -> out.add(EverlapsMessage.Standings(parseStandings(readBytes())))
                3 -> out.add(EverlapsMessage.LapPassing(parseLapPassing(readBytes())))
                16 -> out.add(EverlapsMessage.HeatConfig(parseHeatConfig(readBytes())))
                else -> skip(wireType)
            }
        }
        return out
    }

    private fun parseHeatConfig(bytes: ByteArray): EverlapsHeatConfig {
        val reader = ProtoReader(bytes)
        // Strings default to empty and numbers to 0 when the config omits them.
        var heatId = ""
        var heatName = ""
        var heatNumber = 0
        var durationHours = 0
        var durationMinutes = 0
        var durationLaps = 0
        val drivers = ArrayList<EverlapsDriver>()
        reader.forEachField { field, wireType ->
            when (field) {
                1 -> heatId = readString()
                2 -> heatName = readString()
                5 -> heatNumber = readVarint().toInt()
                8 -> {
                    // The destructuring order follows parseDuration's (minutes, laps, hours)
                    // result, not the field numbers.
                    val (m, l, h) = parseDuration(readBytes())
                    durationMinutes = m
                    durationLaps = l
                    durationHours = h
                }
                // Field 16 repeats, one driver per occurrence, and the list keeps wire order.
                16 -> drivers.add(parseDriver(readBytes()))
                else -> skip(wireType)
            }
        }
        return EverlapsHeatConfig(
            heatId,
            heatName,
            heatNumber,
            durationHours,
            durationMinutes,
            durationLaps,
            drivers,
        )
    }

    // Returns (field 2, field 3, field 1).
    private fun parseDuration(bytes: ByteArray): Triple<Int, Int, Int> {
        val reader = ProtoReader(bytes)
        var h = 0; var m = 0; var l = 0
        reader.forEachField { field, wireType ->
            when (field) {
                1 -> h = readVarint().toInt()
                // An empty or valueless wrapper becomes 0 here, unlike carNumber and the status
                // counters, which stay null.
                2 -> m = parseUInt32Value(readBytes()) ?: 0
                3 -> l = parseUInt32Value(readBytes()) ?: 0
                else -> skip(wireType)
            }
        }
        // Example: field 1 = 2 and a field 2 wrapper holding 30 give Triple(30, 0, 2), so the
        // config gets hours 2, minutes 30 and laps 0.
        return Triple(m, l, h)
    }

    private fun parseDriver(bytes: ByteArray): EverlapsDriver {
        val reader = ProtoReader(bytes)
        var uid = 0L
        var name = ""
        var surname = ""
        var country = ""
        var nick = ""
        val transponders = ArrayList<Long>()
        var carNumber: Int? = null
        var grid = 0
        reader.forEachField { field, wireType ->
            when (field) {
                // With no field 1 the uid stays 0. EverlapsLiveState keys its driver map by uid,
                // so drivers without one share key 0.
                1 -> uid = readVarint()
                2 -> name = readString()
                3 -> surname = readString()
                4 -> country = readString()
                6 -> nick = readString()
                // packed (length-delimited) or single varint
                8 -> if (wireType == 2) {
                    transponders.addAll(readPackedVarints())
                } else {
                    transponders.add(readVarint())
                }
                // A missing wrapper leaves carNumber null, which the live state turns into 0.
                9 -> carNumber = parseUInt32Value(readBytes())
                // The grid feeds positionImprovement as grid minus position. For example, grid 5
                // finishing in position 2 gives +3, and a missing grid (0) gives a negative
                // number.
                10 -> grid = readVarint().toInt()
                else -> skip(wireType)
            }
        }
        return EverlapsDriver(
            uid = uid,
            nick = nick,
            name = name,
            surname = surname,
            country = country,
            transponders = transponders,
            carNumber = carNumber,
            grid = grid,
        )
    }

    private fun parseStatus(bytes: ByteArray): EverlapsHeatStatus {
        val reader = ProtoReader(bytes)
        var state = 0
        var elapsed = 0
        // These stay null when their wrapper is absent, so "not reported" differs from 0. The
        // remaining time uses the signed wrapper and the lap counters the unsigned one.
        var remainingMs: Int? = null
        var lapsElapsed: Int? = null
        var lapsRemaining: Int? = null
        reader.forEachField { field, wireType ->
            when (field) {
                // The live state treats 0 as pre-start for the countdown, and 1 or 3 as running.
                // Status 3 marks pilots still on track as LAST_LAP.
                1 -> state = readVarint().toInt()
                // EverlapsLiveState compares this elapsed value with the previous one. A drop of
                // more than RESTART_TOLERANCE_MS clears the standings.
                5 -> elapsed = readVarint().toInt()
                6 -> lapsElapsed = parseUInt32Value(readBytes())
                7 -> remainingMs = parseInt32Value(readBytes())
                8 -> lapsRemaining = parseUInt32Value(readBytes())
                else -> skip(wireType)
            }
        }
        return EverlapsHeatStatus(
            status = state,
            timeElapsedMs = elapsed,
            timeRemainingMs = remainingMs,
            lapsElapsed = lapsElapsed,
            lapsRemaining = lapsRemaining,
        )
    }

    private fun parseStandings(bytes: ByteArray): List<EverlapsStanding> {
        val reader = ProtoReader(bytes)
        val out = ArrayList<EverlapsStanding>()
        reader.forEachField { field, wireType ->
            if (field == 1 && wireType == 2) {
                out.add(parseStanding(readBytes()))
            } else {
                skip(wireType)
            }
        }
        return out
    }

    private fun parseStanding(bytes: ByteArray): EverlapsStanding {
        val reader = ProtoReader(bytes)
        var driverId = 0L
        var startLaps = 0
        var currentLaps = 0
        var startRecordLaps: Int? = null
        var startRecordTime = 0
        var fastestLaps: Int? = null
        var fastestTime = 0
        var penaltyTime = 0
        var startDiffLaps = 0
        var startDiffTime = 0
        var currentDiffLaps = 0
        var currentDiffTime = 0
        var pace = 0
        reader.forEachField { field, wireType ->
            when (field) {
                1 -> driverId = readVarint()
                2 -> {
                    // The field 2 submessage holds start laps in its field 1 and current laps in
                    // its field 2.
                    val (l, d) = parseLapsTime(readBytes())
                    startLaps = l; currentLaps = d
                }
                3 -> {
                    // A record without field 1 keeps laps null, while its time defaults to 0.
                    val (l, t) = parseRecord(readBytes())
                    startRecordLaps = l; startRecordTime = t
                }
                4 -> {
                    val (l, t) = parseRecord(readBytes())
                    fastestLaps = l; fastestTime = t
                }
                5 -> penaltyTime = readVarint().toInt()
                6 -> {
                    // Field 6 is the difference from the start and field 7 the current one. Both
                    // are read with readSint32, unlike the plain varints elsewhere in a standing.
                    val (l, t) = parseLapsTimeDiff(readBytes())
                    startDiffLaps = l; startDiffTime = t
                }
                7 -> {
                    val (l, t) = parseLapsTimeDiff(readBytes())
                    currentDiffLaps = l; currentDiffTime = t
                }
                8 -> pace = readVarint().toInt()
                else -> skip(wireType)
            }
        }
        // The arguments are positional, so their order must follow EverlapsStanding's parameter
        // order.
        return EverlapsStanding(
            driverId,
            startLaps,
            currentLaps,
            startRecordLaps,
            startRecordTime,
            fastestLaps,
            fastestTime,
            penaltyTime,
            startDiffLaps,
            startDiffTime,
            currentDiffLaps,
            currentDiffTime,
            pace,
        )
    }

    private fun parseLapPassing(bytes: ByteArray): EverlapsLapPassing {
        val reader = ProtoReader(bytes)
        var driverId = 0L
        var lapCountCurrentRun = 0
        reader.forEachField { field, wireType ->
            when (field) {
                1 -> driverId = readVarint()
                2 -> lapCountCurrentRun = readVarint().toInt()
                else -> skip(wireType)
            }
        }
        return EverlapsLapPassing(driverId, lapCountCurrentRun)
    }

    /**
     * Both values come from plain varints. A missing sub-field stays 0.
     */
    private fun parseLapsTime(bytes: ByteArray): Pair<Int, Int> {
        val reader = ProtoReader(bytes)
        var startLaps = 0
        var currentLaps = 0
        reader.forEachField { field, wireType ->
            when (field) {
                1 -> startLaps = readVarint().toInt()
                2 -> currentLaps = readVarint().toInt()
                else -> skip(wireType)
            }
        }
        return startLaps to currentLaps
    }

    private fun parseLapsTimeDiff(bytes: ByteArray): Pair<Int, Int> {
        val reader = ProtoReader(bytes)
        var laps = 0
        var time = 0
        reader.forEachField { field, wireType ->
            when (field) {
                // Laps and time here are read with readSint32, matching the difference fields that
                // use this parser.
                1 -> laps = readSint32()
                2 -> time = readSint32()
                else -> skip(wireType)
            }
        }
        return laps to time
    }

    private fun parseRecord(bytes: ByteArray): Pair<Int?, Int> {
        val reader = ProtoReader(bytes)
        var laps: Int? = null
        var time = 0
        reader.forEachField { field, wireType ->
            when (field) {
                1 -> laps = readVarint().toInt()
                2 -> time = readVarint().toInt()
                else -> skip(wireType)
            }
        }
        return laps to time
    }

    /**
     * The unsigned and signed wrappers both go through parseWrappedInt and get the same treatment.
     */
    private fun parseUInt32Value(bytes: ByteArray): Int? = parseWrappedInt(bytes, signed = false)
    private fun parseInt32Value(bytes: ByteArray): Int? = parseWrappedInt(bytes, signed = true)

    /**
     * The result is null when the wrapper is empty or lacks field 1, and the last field 1 wins if
     * it repeats. For example, an empty wrapper gives null, which parseDuration turns into 0 while
     * parseStatus keeps it as null.
     */
    private fun parseWrappedInt(bytes: ByteArray, @Suppress("UNUSED_PARAMETER") signed: Boolean): Int? {
        val reader = ProtoReader(bytes)
        var result: Int? = null
        reader.forEachField { field, wireType ->
            if (field == 1) {
                // Long.toInt keeps the low 32 bits of the varint.
                result = readVarint().toInt()
            } else {
                skip(wireType)
            }
        }
        return result
    }

    /**
     * Only surrounding whitespace is trimmed. Each two-character pair becomes one byte, so an odd
     * trailing character is dropped. For example, "ff" parses to 255, which toByte stores as -1. A
     * non-hex pair makes toInt(16) throw NumberFormatException.
     */
    private fun hexToBytes(hex: String): ByteArray {
        val clean = hex.trim()
        val out = ByteArray(clean.length / 2)
        for (i in out.indices) {
            out[i] = clean.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
        return out
    }
}
