package com.elbevo.coach.domain.model

/**
 * Codes are not contiguous; UNKNOWN covers any other value.
 */
enum class LineState(val code: Int) {
    PASSED(2), FINISHED(4), MISSED(5), PRESENT(6),
    LOCKTIME(7), LOST(8), LAST_LAP(9), UNKNOWN(-1);

    companion object {
        /** Maps a raw line-state code to its entry, or [UNKNOWN] if no entry matches. */
        fun from(c: Int) = entries.firstOrNull { it.code == c } ?: UNKNOWN
    }
}
