/*
 * Stand-in support, not the app: the race arithmetic shared by the stand-ins for the outside
 * timing sites (stubs.elbevo.ElbeVoServer, stubs.everlaps.EverlapsServer). A heat is computed from the
 * lap times those stand-ins hold in their data sets; nothing here is a canned answer.
 */
package stubs.timing

import java.util.Locale
import kotlin.math.abs

/**
 * A time-limited heat: every car drives the laps of its sheet in turn (starting over when the
 * sheet runs out); once [durationSec] have passed, each car finishes at its next crossing.
 * [grid] is in starting order.
 */
class Heat<T>(val durationSec: Int, val grid: List<Pair<T, List<Double>>>) {

    /** One car's state: the laps it has completed so far. */
    class Row<T>(val who: T, val gridPos: Int, val laps: List<Double>, val finished: Boolean, val lastLap: Boolean) {
        val total: Double get() = laps.sum()
        val best: Double? get() = laps.minOrNull()
        val bestAt: Int get() = laps.indexOf(best ?: 0.0) + 1
        /** Crossing time of lap [n] (1-based) after the start. */
        fun crossing(n: Int): Double = laps.take(n).sum()
    }

    /** Standings [elapsedSec] after the start, leader first (most laps, then earliest crossing). */
    fun at(elapsedSec: Double): List<Row<T>> = grid.mapIndexed { index, (who, sheet) ->
        val done = ArrayList<Double>()
        var t = 0.0
        while (t < durationSec) {
            val lap = sheet[done.size % sheet.size]
            if (t + lap > elapsedSec) break
            t += lap
            done += lap
        }
        Row(who, index + 1, done, t >= durationSec, t < durationSec && elapsedSec >= durationSec)
    }.sortedWith(compareByDescending<Row<T>> { it.laps.size }.thenBy { it.total }.thenBy { it.gridPos })

    /** Seconds from the start until the last car has finished. */
    val endSec: Double = at(Double.MAX_VALUE).maxOf { it.total }

    /** Final standings. */
    fun result(): List<Row<T>> = at(endSec)
}

/**
 * A heat run over and over on the wall clock, from [epochMs]: a [countdownSec] countdown, the
 * heat, then [pauseSec] after the last car has finished.
 */
class Replay<T>(val heat: Heat<T>, private val epochMs: Long, private val countdownSec: Int = 10, private val pauseSec: Int = 10) {
    private val periodSec = countdownSec + heat.endSec + pauseSec

    /** Seconds since the start of the current run; negative during the countdown. */
    fun elapsed(nowMs: Long): Double = ((nowMs - epochMs) / 1000.0).mod(periodSec) - countdownSec
}

/** "5.482" */
fun seconds(sec: Double): String = String.format(Locale.ROOT, "%.3f", sec)

/** "0:02:05.482" */
fun hms(sec: Double): String {
    val ms = Math.round(sec * 1000)
    return String.format(Locale.ROOT, "%d:%02d:%02d.%03d", ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000)
}

/** "2:05" */
fun clock(sec: Double): String {
    val s = abs(sec).toInt()
    return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
}
