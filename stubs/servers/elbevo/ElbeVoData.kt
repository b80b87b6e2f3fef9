/*
 * Stand-in, not the app: the data set of the ElbeVo timing site stand-in (ElbeVoServer) and the
 * race results computed from it. Event dates are held as days from the day the stand-in starts,
 * so the live, upcoming and archive lists stay filled whenever it runs.
 */
package stubs.elbevo

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import stubs.timing.Heat
import stubs.timing.Replay

internal class Country(val id: Int, val iso: String, val name: String)

internal class Organizer(
    val id: Int, val name: String, val society: String, val country: Country,
    val city: String, val track: String, val email: String,
)

internal class Pilot(val first: String, val last: String, val country: Country, val club: String, val transponder: String) {
    val name: String get() = "$first $last"
}

/** A pilot entered in a class under a car number, with the lap times (s) its heats play in turn. */
internal class Entry(val no: Int, val pilot: Pilot, vararg laps: Double) {
    val sheet: List<Double> = laps.toList()
}

internal class RaceClass(val name: String, val heatSec: Int, vararg entries: Entry) {
    val entries: List<Entry> = entries.toList()
}

/**
 * [running] is the heat on track now (index into the event's heats, class by class, see [PROGRAM])
 * while the event is on; the heats before it are done.
 */
internal class Event(
    val id: Int, val name: String, val organizer: Organizer, val startDay: Long, val days: Int,
    val fee: String, val currency: String, classes: List<RaceClass>, val running: Int? = null,
) {
    val sections: List<Section> = classes.mapIndexed { i, c -> Section(this, id * 10 + i, i, c) }
}

/** A class as run at one event; its id is the event's section id. */
internal class Section(val event: Event, val id: Int, val index: Int, val cls: RaceClass)

internal class Championship(val id: Int, val name: String, val organizer: Organizer, val className: String, val events: List<Event>)

/** The heats every class runs, in order: phase, group, heat. */
internal val PROGRAM = listOf(
    Triple("Qualifying", "Group A", "Heat 1"),
    Triple("Qualifying", "Group A", "Heat 2"),
    Triple("Finals", "A-Final", "Final A"),
)

/** Championship points by finishing position in a final. */
private val POINTS = listOf(25, 20, 16, 13, 11, 10, 9, 8)

private val CH = Country(1, "CH", "Switzerland")
private val DE = Country(2, "DE", "Germany")
private val FR = Country(3, "FR", "France")
private val IT = Country(4, "IT", "Italy")
private val AT = Country(5, "AT", "Austria")

/** Every country of the data set, as the site's country picker lists them. */
internal val COUNTRIES = listOf(CH, DE, FR, IT, AT)

private val wohlen = Organizer(11, "RC Club Wohlen", "Modellsportverein Wohlen", CH, "Wohlen", "Outdoor asphalt", "info@rcc-wohlen.example")
private val rheinau = Organizer(12, "MRC Rheinau", "Modell-Rennsport-Club Rheinau e.V.", DE, "Rheinau", "Indoor carpet", "kontakt@mrc-rheinau.example")
private val annecy = Organizer(13, "Club RC Annecy", "Association RC Annecy", FR, "Annecy", "Outdoor off-road", "contact@rc-annecy.example")

private val luca = Pilot("Luca", "Meier", CH, "RCC Wohlen", "3051201")
private val nina = Pilot("Nina", "Brunner", CH, "RCC Wohlen", "3051202")
private val jonas = Pilot("Jonas", "Keller", CH, "MSC Zug", "3051203")
private val felix = Pilot("Felix", "Wagner", DE, "MRC Rheinau", "4460121")
private val lea = Pilot("Lea", "Schmitt", DE, "MRC Rheinau", "4460122")
private val hugo = Pilot("Hugo", "Martin", FR, "Club RC Annecy", "7723301")
private val chloe = Pilot("Chloé", "Bernard", FR, "Club RC Annecy", "7723302")
private val marco = Pilot("Marco", "Rossi", IT, "Team Verona", "5518840")
private val anna = Pilot("Anna", "Gruber", AT, "RC Graz", "6120077")

private val miniZ = RaceClass(
    "Mini-Z AWD", 120,
    Entry(3, luca, 5.62, 5.48, 5.71, 5.55, 5.50, 5.66),
    Entry(7, nina, 5.58, 5.69, 5.52, 5.61, 5.74, 5.57),
    Entry(12, felix, 5.71, 5.60, 5.65, 5.83, 5.59, 5.62),
    Entry(21, marco, 5.80, 5.66, 5.74, 5.69, 5.91, 5.70),
    Entry(28, anna, 5.95, 5.81, 5.88, 5.79, 5.86, 6.02),
)
private val touring = RaceClass(
    "1/10 Touring Stock", 240,
    Entry(1, felix, 13.42, 13.18, 13.35, 13.27, 13.51, 13.22),
    Entry(4, lea, 13.55, 13.31, 13.48, 13.40, 13.36, 13.62),
    Entry(9, jonas, 13.38, 13.60, 13.29, 13.47, 13.33, 13.58),
    Entry(15, hugo, 13.70, 13.52, 13.66, 13.49, 13.81, 13.57),
)
private val buggy = RaceClass(
    "1/8 Nitro Buggy", 300,
    Entry(2, hugo, 38.42, 37.95, 38.60, 38.11, 39.02, 38.27),
    Entry(5, chloe, 38.80, 38.36, 38.55, 38.92, 38.40, 38.71),
    Entry(8, marco, 38.15, 38.70, 38.33, 38.48, 38.26, 38.90),
    Entry(11, jonas, 39.10, 38.62, 38.85, 38.77, 39.30, 38.69),
)

internal val EVENTS = listOf(
    Event(4711, "Swiss Mini-Z Series Rd 2", wohlen, -1, 3, "35.00", "CHF", listOf(miniZ, touring), running = 2),
    Event(4712, "Rheinau Indoor Masters", rheinau, 0, 1, "30.00", "EUR", listOf(touring, miniZ)),
    Event(4720, "Annecy Lake Trophy", annecy, 21, 2, "40.00", "EUR", listOf(buggy, touring)),
    Event(4690, "Swiss Mini-Z Series Rd 1", wohlen, -45, 1, "35.00", "CHF", listOf(miniZ)),
    Event(4685, "Rheinau Season Opener", rheinau, -60, 1, "30.00", "EUR", listOf(touring)),
    Event(4670, "Annecy Winter Buggy", annecy, -90, 2, "40.00", "EUR", listOf(buggy, touring)),
)

internal val ORGANIZERS = listOf(wohlen, rheinau, annecy)

internal val CHAMPIONSHIPS = listOf(
    Championship(31, "Swiss Mini-Z Series", wohlen, miniZ.name, EVENTS.filter { it.id in setOf(4690, 4711) }),
    Championship(32, "Rheinau Touring Cup", rheinau, touring.name, EVENTS.filter { it.id in setOf(4685, 4712) }),
)

internal enum class RunState(val chip: String) { DONE("Available"), RUNNING("In progress"), PLANNED("Planned") }

/** One line of a qualifying ranking: the entry's row in each qualifying heat (null: not run). */
internal class Ranked(val entry: Entry, val heats: List<Heat.Row<Entry>?>, val points: List<Int?>) {
    val best: Heat.Row<Entry>? = heats.filterNotNull().sortedWith(BY_RESULT).firstOrNull()
}

private val BY_RESULT = compareByDescending<Heat.Row<Entry>> { it.laps.size }.thenBy { it.total }

/** Everything that follows from the data set at the time [now] gives. */
internal class ElbeVoRaces(private val now: () -> Long) {
    private val zone = ZoneId.systemDefault()
    private val day0 = day(now())
    private val epochMs = now()
    private val replays = java.util.concurrent.ConcurrentHashMap<Int, Replay<Entry>>()

    private fun day(ms: Long) = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
    fun today(): LocalDate = day(now())
    fun from(e: Event): LocalDate = day0.plusDays(e.startDay)
    fun to(e: Event): LocalDate = from(e).plusDays(e.days - 1L)
    fun isOn(e: Event) = !today().isBefore(from(e)) && !today().isAfter(to(e))

    fun state(s: Section, h: Int): RunState {
        val e = s.event
        if (today().isAfter(to(e))) return RunState.DONE
        val running = e.running?.takeIf { isOn(e) } ?: return RunState.PLANNED
        val flat = s.index * PROGRAM.size + h
        return if (flat < running) RunState.DONE else if (flat == running) RunState.RUNNING else RunState.PLANNED
    }

    /** The section and heat on track now, if any. */
    fun runningHeat(e: Event): Pair<Section, Int>? =
        e.sections.flatMap { s -> PROGRAM.indices.map { s to it } }.firstOrNull { (s, h) -> state(s, h) == RunState.RUNNING }

    /** Finals start in qualifying-ranking order, the second heat in reverse entry order. */
    fun heat(s: Section, h: Int): Heat<Entry> {
        val order = when {
            PROGRAM[h].first == "Finals" -> ranking(s).map { it.entry }
            h % 2 == 1 -> s.cls.entries.reversed()
            else -> s.cls.entries
        }
        val shift = s.event.id + 2 * h
        return Heat(s.cls.heatSec, order.map { e -> e to e.sheet.indices.map { e.sheet[(it + shift) % e.sheet.size] } })
    }

    /** Seconds since the start of the running heat (negative during its countdown). */
    fun elapsed(s: Section, h: Int): Double =
        replays.getOrPut(s.id * 10 + h) { Replay(heat(s, h), epochMs) }.elapsed(now())

    fun standings(s: Section, h: Int): List<Heat.Row<Entry>> = when (state(s, h)) {
        RunState.DONE -> heat(s, h).result()
        RunState.RUNNING -> heat(s, h).at(elapsed(s, h))
        RunState.PLANNED -> emptyList()
    }

    /** Qualifying ranking: best qualifying heat of each entry, most laps then shortest time. */
    fun ranking(s: Section): List<Ranked> = ranked(s, "Qualifying")
        .sortedWith(compareBy<Ranked> { it.best == null }.thenByDescending { it.best?.laps?.size ?: 0 }.thenBy { it.best?.total ?: 0.0 })

    /** Finals ranking: the places of each entry in the finals added up, fewest first. */
    fun finalsRanking(s: Section): List<Ranked> = ranked(s, "Finals")
        .sortedWith(compareBy<Ranked> { it.best == null }.thenBy { it.points.sumOf { p -> p ?: 0 } })

    /** Each entry's rows and places in the heats of [phase]. */
    private fun ranked(s: Section, phase: String): List<Ranked> {
        val tables = PROGRAM.indices.filter { PROGRAM[it].first == phase }.map { standings(s, it) }
        return s.cls.entries.map { e ->
            Ranked(e, tables.map { t -> t.firstOrNull { it.who === e } }, tables.map { t -> t.indexOfFirst { it.who === e }.takeIf { it >= 0 }?.plus(1) })
        }
    }

    /** Points of each pilot over the championship's finals that are done, best first. */
    fun standings(c: Championship): List<Triple<Entry, Int, Int>> {
        val scored = c.events.flatMap { e ->
            val s = e.sections.firstOrNull { it.cls.name == c.className } ?: return@flatMap emptyList()
            val h = PROGRAM.lastIndex
            if (state(s, h) != RunState.DONE) emptyList()
            else standings(s, h).mapIndexed { i, row -> row.who to POINTS.getOrElse(i) { 0 } }
        }
        return scored.groupBy { it.first.pilot }.map { (_, list) -> Triple(list.first().first, list.sumOf { it.second }, list.size) }
            .sortedByDescending { it.second }
    }

    fun processed(c: Championship, e: Event): Boolean =
        e.sections.any { it.cls.name == c.className && state(it, PROGRAM.lastIndex) == RunState.DONE }
}
