package com.elbevo.coach.data.repository

import com.elbevo.coach.data.local.SettingsRepository
import com.elbevo.coach.data.remote.ChampionshipCard
import com.elbevo.coach.data.remote.ChampionshipRanking
import com.elbevo.coach.data.remote.CountryOption
import com.elbevo.coach.data.remote.EventCard
import com.elbevo.coach.data.remote.EventIds
import com.elbevo.coach.data.remote.EventMetadata
import com.elbevo.coach.data.remote.EventReports
import com.elbevo.coach.data.remote.GroupArrangementPhase
import com.elbevo.coach.data.remote.LapMatrix
import com.elbevo.coach.data.remote.LiveNow
import com.elbevo.coach.data.remote.LiveStatus
import com.elbevo.coach.data.remote.ElbeVoHttpApi
import com.elbevo.coach.data.remote.ElbeVoParsers
import com.elbevo.coach.data.remote.ElbeVoWebSocketClient
import com.elbevo.coach.data.remote.OrganizerCard
import com.elbevo.coach.data.remote.OrganizerDetail
import com.elbevo.coach.data.remote.Participant
import com.elbevo.coach.data.remote.RaceClass
import com.elbevo.coach.data.remote.RankingPhase
import com.elbevo.coach.data.remote.ReportPhase
import com.elbevo.coach.data.remote.ReportRef
import com.elbevo.coach.data.remote.ScheduleDay
import com.elbevo.coach.data.remote.toLiveNow
import com.elbevo.coach.data.remote.everlaps.EverlapsLiveClient
import com.elbevo.coach.data.remote.everlaps.EverlapsPortalApi
import com.elbevo.coach.data.remote.everlaps.HomeEvents
import com.elbevo.coach.data.remote.liverc.LiveRcLiveClient
import com.elbevo.coach.data.remote.liverc.LiveRcPortalApi
import com.elbevo.coach.data.remote.liverc.toEventCard
import com.elbevo.coach.i18n.TextosDeFora
import java.util.Calendar
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Catálogo de eventos: junta o elbevo ([ElbeVoHttpApi]) com os portais
 * everlaps.com e LiveRC, quando disponíveis.
 */
@Singleton
open class EventRepository @Inject constructor(
    private val api: ElbeVoHttpApi,
    /** Portal paralelo (everlaps.com) — eventos cronometrados sem elbevo. */
    private val everlaps: EverlapsPortalApi? = null,
    /** Feed de tempos ao vivo do everlaps.com. */
    private val everlapsLive: EverlapsLiveClient? = null,
    /** WebSocket ao vivo do elbevo. */
    private val elbeVoLive: ElbeVoWebSocketClient? = null,
    /** Portal LiveRC. */
    private val liveRc: LiveRcPortalApi? = null,
    /** Tela ao vivo LiveRC. */
    private val liveRcLive: LiveRcLiveClient? = null,
    /** Traduções dos textos do cliente (mensagens de erro). */
    private val textosDeFora: TextosDeFora = TextosDeFora(SettingsRepository()),
) {
    /**
     * Leitura pontual do snapshot ao vivo (everlaps.com, LiveRC ou elbevo)
     * convertida em [LiveNow]; null em falha ou sem inscritos.
     */
    open suspend fun peekLiveNow(eventId: String): LiveNow? {
        // Route by id form: an everlaps id goes to the everlaps feed, otherwise a LiveRC id goes
        // to LiveRC, and anything else falls back to the elbevo WebSocket.
        val everlapsId = EventIds.everlapsId(eventId)
        if (everlapsId == null) {
            val livercId = EventIds.livercId(eventId)
            if (livercId != null) {
                // A missing client, an account lookup that fails or a snapshot that fails all give
                // null rather than an exception.
                val live = liveRcLive ?: return null
                val portal = liveRc ?: return null
                val accountId = runCatching { portal.accountId(livercId) }.getOrNull()
                    ?: return null
                val snap = runCatching {
                    live.peekSnapshot(accountId, livercId)
                }.getOrNull() ?: return null
                // A car number of zero or less becomes an empty car number.
                val participants = snap.competitors.map { c ->
                    Participant(
                        carNumber = c.carNumber.takeIf { it > 0 }?.toString().orEmpty(),
                        name = c.pilotName,
                        transponder = c.transponder,
                        club = "",
                        country = "",
                    )
                }
                // A blank or missing session name falls back to the event name.
                val title = snap.header.sessionName.takeIf { it.isNotBlank() }
                    ?: snap.header.eventName
                return LiveNow(sessionName = title, participants = participants)
                    .takeIf { participants.isNotEmpty() }
            }
        }
        // Reached only when the id is neither everlaps nor LiveRC, because the LiveRC branch
        // always returns.
        if (everlapsId == null) {
            val live = elbeVoLive ?: return null
            val dto = runCatching {
                live.peekSnapshot(eventId)
            }.getOrNull() ?: return null
            val now = dto.toLiveNow()
            return now.takeIf { it.participants.isNotEmpty() }
        }
        val portal = everlaps ?: return null
        val live = everlapsLive ?: return null
        val snap = runCatching {
            // The feed version from the portal must be fetched before reading the heat; a failure
            // in either step gives null.
            val version = portal.liveVersion(everlapsId)
            live.peekHeat(everlapsId, version)
        }.getOrNull() ?: return null
        val participants = snap.drivers.map { d ->
            Participant(
                carNumber = d.carNumber?.toString().orEmpty(),
                name = d.nick.ifBlank { listOf(d.name, d.surname).joinToString(" ").trim() },
                // Sem transponder, o uid do everlaps identifica o piloto.
                transponder = d.transponders.firstOrNull()?.toString() ?: "ev-uid-${d.uid}",
                club = "",
                country = d.country,
            )
        }
        // A heat with no drivers gives null, not an empty LiveNow.
        return LiveNow(
            sessionName = snap.heatName.ifBlank { snap.eventName },
            participants = participants,
        ).takeIf { participants.isNotEmpty() }
    }

    // ── Catálogo (leituras) ────────────────────────────────────────────

    /**
     * Lista uma aba: cards do everlaps.com e do LiveRC (só na primeira
     * página) somados à página do elbevo. Se o elbevo falhar, segue só com
     * os portais quando eles trouxeram algo.
     */
    open suspend fun getEvents(
        section: String,
        page: Int = 0,
        query: String? = null,
        countryIds: List<Int> = emptyList(),
    ): Pair<List<EventCard>, Int> {
        val ev = everlapsCards(section, query)
        val lr = liveRcCards(section, query)
        // Portal cards have no paging, so they join only page 0; later pages carry only elbevo
        // results.
        val portal = if (page == 0) ev + lr else emptyList()
        val fromElbeVo = try {
            api.listEvents(section, page, query, countryIds)
        } catch (e: Exception) {
            // A elbevo failure is rethrown only when neither portal returned cards; otherwise the
            // page continues with an empty elbevo result.
            if (ev.isEmpty() && lr.isEmpty()) throw e
            Pair(emptyList<EventCard>(), 0)
        }
        // A lista AO VIVO só mostra quem está transmitindo AGORA.
        val livePage = if (section == "live") {
            fromElbeVo.first.filter { it.liveStatus == LiveStatus.LIVE }
        } else {
            fromElbeVo.first
        }
        // Aba próximos, primeira página: eventos da rota live que não
        // estão transmitindo.
        val todayNotTransmitting =
            if (section == "upcoming" && page == 0) todayNotTransmitting(query, countryIds)
            else emptyList()
        // distinctBy keeps the first card for each id, so a elbevo card wins over a portal or
        // not-yet-transmitting duplicate.
        val events = (livePage + portal + todayNotTransmitting).distinctBy { it.eventId }
        // The live total counts only the filtered cards; other tabs add the portal counts to the
        // elbevo total on every page, so the total stays the same from page to page.
        val total = if (section == "live") events.size else {
            fromElbeVo.second + ev.size + lr.size + todayNotTransmitting.size
        }
        // Mais recentes primeiro: ano, mês e dia, todos decrescentes.
        val sorted = events.sortedWith(
            compareByDescending<EventCard> { it.yearFrom.toIntOrNull() ?: 0 }
                .thenByDescending { monthIndex(it.monthFrom) }
                .thenByDescending { it.dayFrom.toIntOrNull() ?: 0 },
        )
        return sorted to total
    }

    /** Catálogo global de países presentes na aba. */
    open suspend fun getCountries(section: String = "live"): List<CountryOption> =
        api.getCountries(section)

    open suspend fun getEventReports(eventId: String): EventReports {
        val everlapsId = EventIds.everlapsId(eventId)
            ?: return api.getEventReports(eventId)
        val portal = everlapsOrThrow()
        val details = portal.event(everlapsId)
        val classes = details.categories.map { cat ->
            RaceClass(
                sectionId = cat.id.toString(),
                name = listOf(cat.desc, cat.suffix).filter { !it.isNullOrBlank() }.joinToString(" "),
            )
        }
        // Each class gets one report of type "everlaps", which getLapByLap requires.
        return EventReports(
            classes = classes,
            reports = classes.map { c ->
                ReportRef(
                    sectionId = c.sectionId,
                    reportKey = "",
                    reportType = "everlaps",
                    label = c.name,
                )
            },
        )
    }

    open suspend fun getParticipants(eventId: String, sectionId: String): List<Participant> {
        val everlapsId = EventIds.everlapsId(eventId)
            ?: return api.getParticipants(eventId, sectionId)
        val portal = everlapsOrThrow()
        val details = portal.event(everlapsId)
        return portal.toParticipants(details, sectionId)
    }

    /**
     * Inscritos em tempo real do everlaps.com, lidos do feed ao vivo.
     * Vazio para eventos de outras fontes ou sem cliente everlaps.
     */
    open suspend fun getLiveParticipants(eventId: String): List<Participant> {
        // Unlike peekLiveNow, failures from the portal or the feed are thrown to the caller.
        val everlapsId = EventIds.everlapsId(eventId) ?: return emptyList()
        val portal = everlaps ?: return emptyList()
        val live = everlapsLive ?: return emptyList()
        val version = portal.liveVersion(everlapsId)
        return live.peekDrivers(everlapsId, version).map { d ->
            Participant(
                carNumber = d.carNumber?.toString().orEmpty(),
                name = d.nick.ifBlank { listOf(d.name, d.surname).joinToString(" ").trim() },
                transponder = d.transponders.firstOrNull()?.toString() ?: "ev-uid-${d.uid}",
                club = "",
                country = d.country,
            )
        }
    }

    open suspend fun getLapByLap(
        eventId: String,
        sectionId: String,
        reportKey: String,
        reportType: String,
    ): LapMatrix {
        val everlapsId = EventIds.everlapsId(eventId)
            ?: return api.getLapByLap(eventId, sectionId, reportKey, reportType)
        // An everlaps report key needs at least three slash-separated parts, for example "a/b/c";
        // extra parts are ignored.
        val parts = reportKey.split("/")
        // Any other report type, or a shorter key, gives an empty matrix instead of an error.
        if (reportType != "everlaps" || parts.size < 3) return LapMatrix(emptyList(), emptyMap())
        val portal = everlapsOrThrow()
        return portal.heatResults(everlapsId, sectionId, parts[0], parts[1], parts[2])
    }

    open fun getReportImageUrl(
        lang: String,
        eventId: String,
        sectionId: String,
        reportKey: String,
        reportType: String,
    ): String =
        if (EventIds.everlapsId(eventId) != null) ""
        else api.getReportImageUrl(lang, eventId, sectionId, reportKey, reportType)

    open fun getReportPdfUrl(
        lang: String,
        eventId: String,
        sectionId: String,
        reportKey: String,
        reportType: String,
    ): String =
        if (EventIds.everlapsId(eventId) != null) ""
        else api.getReportPdfUrl(lang, eventId, sectionId, reportKey, reportType)

    open suspend fun getReportHierarchy(eventId: String, sectionId: String): List<ReportPhase> {
        val everlapsId = EventIds.everlapsId(eventId)
            ?: return api.getReportHierarchy(eventId, sectionId)
        val portal = everlapsOrThrow()
        return portal.toHierarchy(portal.results(everlapsId), sectionId)
    }

    open suspend fun getEventMetadata(eventId: String): EventMetadata? {
        val everlapsId = EventIds.everlapsId(eventId)
            ?: return api.getEventMetadata(eventId)
        val portal = everlapsOrThrow()
        return portal.toMetadata(portal.event(everlapsId))
    }

    open suspend fun getGroupArrangements(
        eventId: String,
        sectionId: String,
    ): List<GroupArrangementPhase> =
        if (EventIds.everlapsId(eventId) != null) emptyList()
        else api.getGroupArrangements(eventId, sectionId)

    open suspend fun getRankings(eventId: String, sectionId: String): List<RankingPhase> =
        if (EventIds.everlapsId(eventId) != null) emptyList()
        else api.getRankings(eventId, sectionId)

    open suspend fun getSchedules(eventId: String, sectionId: String): List<ScheduleDay> =
        if (EventIds.everlapsId(eventId) != null) emptyList()
        else api.getSchedules(eventId, sectionId)

    // ── Campeonatos ───────────────────────────────────────────────────

    open suspend fun listChampionships(
        page: Int = 0,
        query: String? = null,
        season: Int? = null,
    ): Pair<List<ChampionshipCard>, Int> = api.listChampionships(page, query, season)

    open suspend fun getChampionshipRanking(championshipId: String): ChampionshipRanking =
        api.getChampionshipRanking(championshipId)

    // ── Organizadores ──────────────────────────────────────────────────

    open suspend fun listOrganizers(
        page: Int = 0,
        query: String? = null,
        countryIds: List<Int> = emptyList(),
    ): Pair<List<OrganizerCard>, Int> = api.listOrganizers(page, query, countryIds)

    open suspend fun getOrganizerDetail(organizerId: String): OrganizerDetail =
        api.getOrganizerDetail(organizerId)

    // ── Interno ────────────────────────────────────────────────────────

    /**
     * Eventos da rota live do elbevo que ainda não estão transmitindo;
     * vazio em falha.
     */
    private suspend fun todayNotTransmitting(
        query: String?,
        countryIds: List<Int>,
    ): List<EventCard> {
        val upcoming = try {
            // Only page 0 of the live route is read, so events beyond that page are not included.
            api.listEvents("live", 0, query, countryIds)
        } catch (e: Exception) {
            // Any failure gives an empty list, so the upcoming tab still loads.
            return emptyList()
        }
        return try {
            upcoming.first.filter { it.liveStatus != LiveStatus.LIVE }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Eventos do everlaps.com convertidos em cards, cada um com seu status
     * ao vivo. Aba "Ao vivo": só quem está transmitindo agora; aba
     * "Próximos": os demais.
     */
    private suspend fun everlapsCards(section: String, query: String?): List<EventCard> {
        val portal = everlaps ?: return emptyList()
        return try {
            val home = portal.homeEvents()
            val items = when (section) {
                "upcoming" -> home.next + home.current
                "live" -> home.current
                "archive" -> home.previous
                else -> emptyList()
            }
            // The live tab reuses the "upcoming" card mapping; LIVE status is set afterwards from
            // the feed.
            val cards = portal.eventCards(if (section == "live") "upcoming" else section, items)
                .map { it.copy(liveStatus = everlapsLiveStatus(it, home)) }
            val sectionCards = when (section) {
                "live" -> cards.filter { it.liveStatus == LiveStatus.LIVE }
                "upcoming" -> cards.filter { it.liveStatus != LiveStatus.LIVE }
                else -> cards
            }
            filterByQuery(sectionCards, query)
        } catch (e: Exception) {
            // Any failure hides everlaps cards instead of failing the whole list.
            emptyList()
        }
    }

    /**
     * Status ao vivo de um evento everlaps: LIVE quando o id está entre as
     * corridas ativas do feed ([EverlapsLiveClient.activeRaceIds]); PENDING
     * quando tem live timing mas não está ativo (ou não há cliente ao vivo);
     * NONE sem live timing.
     */
    private suspend fun everlapsLiveStatus(
        card: EventCard,
        home: HomeEvents,
    ): LiveStatus {
        val id = EventIds.everlapsId(card.eventId) ?: return LiveStatus.NONE
        // An event missing from the home lists has no live status.
        val flagged = home.all.firstOrNull { it.eventId == id } ?: return LiveStatus.NONE
        if (!flagged.liveTiming) return LiveStatus.NONE
        val live = everlapsLive ?: return LiveStatus.PENDING
        // If the active-race lookup fails, the list is empty and the event shows as PENDING.
        val active = runCatching { live.activeRaceIds(flagged.liveVersion) }.getOrNull().orEmpty()
        return if (id in active) LiveStatus.LIVE else LiveStatus.PENDING
    }

    /** Pistas ativas do LiveRC como cards datados de hoje, nas abas ao vivo e próximos. */
    private suspend fun liveRcCards(section: String, query: String?): List<EventCard> {
        // The archive tab never shows LiveRC tracks.
        if (section != "live" && section != "upcoming") return emptyList()
        val portal = liveRc ?: return emptyList()
        return try {
            val cal = Calendar.getInstance()
            val day = cal.get(Calendar.DAY_OF_MONTH).toString()
            // Calendar.MONTH is zero-based; a missing MONTHS entry gives an empty label, which
            // monthIndex ranks as 0.
            val monthLabel = MONTHS.getOrNull(cal.get(Calendar.MONTH)).orEmpty()
            val year = cal.get(Calendar.YEAR).toString()
            val cards = portal.activeTracks().map { track ->
                track.toEventCard(
                    day = day,
                    month = monthLabel,
                    year = year,
                )
            }
            val sectionCards = cards.filter { card ->
                when (section) {
                    "live" -> card.liveStatus == LiveStatus.LIVE
                    "upcoming" -> card.liveStatus != LiveStatus.LIVE
                    else -> false
                }
            }
            filterByQuery(sectionCards, query)
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun filterByQuery(cards: List<EventCard>, query: String?): List<EventCard> {
        // A null or blank query returns the cards unchanged.
        val term = query?.trim()?.takeIf { it.isNotBlank() } ?: return cards
        // The query is matched against name, organizer and location joined into one text.
        return cards.filter { card ->
            ElbeVoParsers.matchesTokens(
                listOf(card.name, card.organizer, card.location)
                    .joinToString(" "),
                term,
            )
        }
    }

    /**
     * Throws IllegalStateException with a translated message when no everlaps client was given.
     */
    private fun everlapsOrThrow(): EverlapsPortalApi =
        everlaps ?: error(textosDeFora("eventos.everlaps_indisponivel"))

    /**
     * Case-insensitive match of Portuguese and English month abbreviations, so "Ago" and "aug" are
     * both 8; anything else is 0.
     */
    internal fun monthIndex(month: String): Int = when (month.lowercase()) {
        "jan" -> 1; "fev", "feb" -> 2; "mar" -> 3; "abr", "apr" -> 4
        "mai", "may" -> 5; "jun" -> 6; "jul" -> 7; "ago", "aug" -> 8
        "set", "sep" -> 9; "out", "oct" -> 10; "nov" -> 11; "dez", "dec" -> 12
        else -> 0
    }

    private companion object {
        /** Month labels by Calendar.MONTH (0 = January), as the Everlaps cards write them. */
        val MONTHS = listOf("Jan", "Fev", "Mar", "Abr", "Mai", "Jun", "Jul", "Ago", "Set", "Out", "Nov", "Dez")
    }
}
