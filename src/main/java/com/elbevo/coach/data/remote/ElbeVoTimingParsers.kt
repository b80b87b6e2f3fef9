package com.elbevo.coach.data.remote

/**
 * Reads the timing texts of the feeds ("56.221", "1:05.984", "0:01:05.984", "+0.523", "2L",
 * "98.5%") as numbers.
 */
object ElbeVoTimingParsers {

    /**
     * "ss", "mm:ss" or "hh:mm:ss" with decimals (point or comma) into seconds. Blank or unreadable
     * text gives 0.0.
     */
    fun timeToSeconds(text: String): Double = secondsOrNull(text) ?: 0.0

    /** A gap in seconds; null when blank, a lap count such as "2L" or "1 Lap", or unreadable. */
    fun gapOrNull(text: String): Double? = if (text.any { it.isLetter() }) null else secondsOrNull(text)

    /** "98.5%" or "98,5" gives 98.5; blank or unreadable text gives null. */
    fun percentOrNull(text: String): Double? = doubleOrNull(text.trim().removeSuffix("%"))

    /** A plain decimal with point or comma; blank or unreadable text gives null. */
    fun doubleOrNull(text: String): Double? = text.trim().replace(',', '.').toDoubleOrNull()

    private fun secondsOrNull(text: String): Double? {
        val parts = text.trim().removePrefix("+").replace(',', '.').split(':')
        if (parts.any { it.isBlank() }) return null
        return parts.fold(0.0) { total, part -> total * 60 + (part.trim().toDoubleOrNull() ?: return null) }
    }
}
