/*
 * Decodes protobuf wire-format bytes through one shared cursor. forEachField reads each tag,
 * splits it into field number and wire type, and calls the block with a FieldContext. The block
 * must read or skip that field's value before the loop reads the next tag.
 */
package com.elbevo.coach.data.remote.everlaps

/** Leitor mínimo de protobuf (varint/len-delim) */
internal class ProtoReader(private val bytes: ByteArray) {
    private var pos = 0
    private fun readVarint(): Long {
        var r = 0L; var s = 0
        // Takes seven bits per byte, low group first; for example, 0x96 0x01 gives 0x16 | (1 shl
        // 7) = 150. At end of input it returns the bits gathered so far.
        while (s < 64) { if (pos >= bytes.size) return r; val b = bytes[pos++].toInt() and 0xFF; r = r or ((b and 0x7F).toLong() shl s); if (b and 0x80 == 0) return r; s += 7 }
        error("varint corrompido")
    }
    fun forEachField(block: FieldContext.(field: Int, wire: Int) -> Unit) {
        while (pos < bytes.size) {
            val tag = readVarint().toInt(); if (tag == 0) return
            // For example, tag 0x12 gives field 2 with wire type 2.
            val field = tag ushr 3; val wire = tag and 0x07
            FieldContext(field, wire).block(field, wire)
        }
    }
    inner class FieldContext(val field: Int, val wire: Int) {
        fun readVarint(): Long = this@ProtoReader.readVarint()
        /** Decodificação zigzag. */
        fun readSint32(): Int { val u = readVarint().toInt(); return (u ushr 1) xor -(u and 1) }
        fun readBytes(): ByteArray { val len = readVarint().toInt(); check(len >= 0 && pos + len <= bytes.size) { "campo protobuf truncado (len=$len, pos=$pos, size=${bytes.size})" }; return bytes.copyOfRange(pos, pos + len).also { pos += len } }
        fun readString(): String = readBytes().decodeToString()
        fun readPackedVarints(): List<Long> { val sub = ProtoReader(readBytes()); val out = mutableListOf<Long>(); while (sub.pos < sub.bytes.size) out += sub.readVarint(); return out }
        /**
         * An unknown wire type moves the cursor to the end, which ends forEachField.
         */
        fun skip(wire: Int = this.wire) { when (wire) { 0 -> readVarint(); 1 -> pos += 8; 2 -> { val len = readVarint().toInt(); pos += len }; 5 -> pos += 4; else -> pos = bytes.size } }
    }
}
