/*
 * Builds protobuf bytes for tests by plain concatenation, so a nested message is just a
 * length-delimited field.
 */
package com.elbevo.coach.data

/** Protobuf writing for the tests: a message is its fields one after another. */
object Proto {
    /**
     * Seven bits per byte, lowest group first, with the high bit set on all but the last byte: 300
     * gives 0xAC then 0x02.
     */
    fun varint(value: Long): ByteArray {
        val out = mutableListOf<Byte>()
        var v = value
        while (v and 0x7FL.inv() != 0L) {
            out += ((v and 0x7F) or 0x80).toByte()
            v = v ushr 7
        }
        return (out + v.toByte()).toByteArray()
    }

    fun field(number: Int, value: Long): ByteArray = varint((number shl 3).toLong()) + varint(value)

    /**
     * Wire type 2: tag, then body length, then the joined parts.
     */
    fun field(number: Int, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { all, part -> all + part }
        return varint((number shl 3 or 2).toLong()) + varint(body.size.toLong()) + body
    }

    fun field(number: Int, text: String): ByteArray = field(number, text.encodeToByteArray())
}
