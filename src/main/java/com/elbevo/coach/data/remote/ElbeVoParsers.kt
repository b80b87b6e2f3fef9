/*
 * Turns race-timing web pages into domain models with jsoup selectors, holding no state between
 * calls. Report bodies arrive as JSON and go through unwrapReportHtml first; the schedule-table,
 * header, group, ranking and participant parsers then read the Document it returns. Event-page
 * parsers build ReportRef values through reportRefFromElement, whose numeric reportKey identifies
 * those reports. Table columns are located by header text run through normalizeHeader, and getCell
 * returns an empty string for a missing index, so an absent column leaves a field blank instead of
 * throwing.
 */
package com.elbevo.coach.data.remote

import java.text.Normalizer
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

/**
 * Parsers puros de HTML (jsoup) → modelos del dominio, sin red ni estado.
 */
object ElbeVoParsers {

    /**
     * Extrae el HTML de una respuesta JSON cuyo campo `DATA` es un array de fragmentos
     * HTML que hay que concatenar (o un único texto). Devuelve el documento listo para
     * parsear y `RECORDCOUNT`.
     */
    fun unwrapReportHtml(bodyJson: String): Pair<Document, Int> {
        // Malformed JSON makes parseToJsonElement throw, and a top-level value that is not an
        // object makes jsonObject throw; neither is caught here.
        val obj = Json.parseToJsonElement(bodyJson).jsonObject
        val data = obj["DATA"]
        // A DATA array such as ["<table>", "</table>"] becomes "<table></table>". A missing DATA,
        // or an object, yields "" and so a document with an empty body. An array element that is
        // not a primitive makes jsonPrimitive throw.
        val html = when (data) {
            is JsonArray -> data.joinToString(separator = "") { it.jsonPrimitive.content }
            is JsonPrimitive -> data.content
            else -> ""
        }
        // The count is read only from an array whose first element is an integer: [42] gives 42,
        // while a bare 42, an empty array or a non-numeric value gives 0.
        val count = (obj["RECORDCOUNT"] as? JsonArray)
            ?.firstOrNull()?.jsonPrimitive?.intOrNull ?: 0
        return Jsoup.parse(html) to count
    }

    /**
     * Búsqueda por tokens sin distinguir mayúsculas ni acentos: todos los tokens del
     * `query` deben aparecer (como subcadena normalizada) en `value`. Un query en
     * blanco casa con todo.
     */
    fun matchesTokens(value: String, query: String): Boolean {
        // Tokens are normalized one by one, and blanks left by leading or trailing whitespace are
        // dropped. For example, "  Mül  KART " becomes ["mul", "kart"].
        val tokens = query.split(Regex("\\s+")).map(::normalize).filter { it.isNotBlank() }
        if (tokens.isEmpty()) return true
        // The match is by substring, not by whole word, and token order is ignored. "Team Müller
        // Kart" normalizes to "team muller kart", which contains both "mul" and "kart", so the
        // result is true.
        val haystack = normalize(value)
        return tokens.all { it in haystack }
    }

    /** Tarjetas `article.event-card` → lista de tarjetas de evento. */
    fun parseEventCards(doc: Document): List<EventCard> = doc.select("article.event-card").map { card ->
        EventCard(
            eventId = card.select("a[href*=/en/report/]").attr("href").substringAfterLast('/'),
            name = card.select(".event-title a").text().trim(),
            organizer = card.select(".event-meta a[href*=/en/organizers/]").text().trim(),
            organizerId = card.select("a[href*=/en/organizers/]").attr("href").substringAfterLast('/'),
            location = card.select(".event-meta span:contains(Location)").text().substringAfter(":").trim(),
            country = card.select(".badge.country").text().trim(),
            dayFrom = card.select(".date-box.from .date-day").text().trim(),
            monthFrom = card.select(".date-box.from .date-month").text().trim(),
            yearFrom = card.select(".date-box.from .date-year").text().trim(),
            liveStatus = liveStatusOf(card)
        )
    }

    /**
     * Estado en vivo del evento a partir de los indicadores que renderiza la web.
     * Precedencia: en vivo > pendiente > ninguno.
     */
    fun liveStatusOf(el: Element): LiveStatus = when {
        // The live checks come first, so a card that carries both a live mark and a pending badge
        // is reported as LIVE.
        el.select(".badge.live").isNotEmpty() ||
            el.select("a.btn-primary[href*=/livetiming]").isNotEmpty() -> LiveStatus.LIVE
        el.select(".badge.live-pending").isNotEmpty() -> LiveStatus.PENDING
        else -> LiveStatus.NONE
    }

    /** Opciones del selector de países → países sin repetir, ordenados por nombre. */
    fun parseCountries(doc: Document): List<CountryOption> = doc
        .select("label.country-multiselect__option")
        .mapNotNull { option ->
            val input = option.selectFirst("input[name=country]") ?: return@mapNotNull null
            // Options with no country input, or with a non-numeric value, are dropped instead of
            // failing.
            val id = input.attr("value").toIntOrNull() ?: return@mapNotNull null
            val name = option.selectFirst("span")?.text()?.trim().orEmpty()
            // Blank names are dropped. distinctBy then keeps the first option for each id, and
            // sortedBy orders by plain case-sensitive String comparison.
            if (name.isBlank()) null else CountryOption(id, name)
        }
        .distinctBy { it.id }
        .sortedBy { it.name }

    /**
     * Página de un evento → referencias de report bajo el panel indicado. Las tarjetas
     * y botones llevan el enlace en `data-href`.
     */
    fun parseReportRefs(doc: Document, eventId: String, pane: String): List<ReportRef> = doc
        .select(
            "section[data-pane=$pane] .module-card[data-href], " +
                "section[data-pane=$pane] button[data-href*=reportKey=]"
        )
        .mapNotNull { card -> reportRefFromElement(card, eventId) }
        .distinctBy { "${it.sectionId}:${it.reportKey}:${it.reportType}" }

    /**
     * Página de un evento → programa del evento (panel "schedules").
     *
     * Cada hijo directo de `.schedule-grid` es un día con un título (p. ej. fecha) y
     * una lista de franjas con un campo de hora y uno de descripción.
     */
    fun parseSchedules(doc: Document): List<ScheduleDay> = doc
        .select("section[data-pane=schedules] .schedule-grid > *")
        .mapNotNull { day ->
            val title = day.selectFirst("h3, h4, .schedule-day-title, .schedule-date")
                ?.text()?.trim()
                ?: day.ownText().trim()
            // jsoup returns matching elements in document order and includes nested matches, so a
            // row inside a day's list is picked up at whatever depth it sits.
            val items = day.select("li, .schedule-item, tr").mapNotNull { row ->
                val cells = row.select("td").map { it.text().trim() }
                // The time comes from an explicit time element, otherwise from the first td,
                // otherwise it is "".
                val time = row.selectFirst(".time, .schedule-time")?.text()?.trim()
                    ?: cells.getOrNull(0).orEmpty()
                // Text falls back to the remaining td cells and then to the row's whole text with
                // the time stripped. For example, an li reading "09:00 Practice" whose span.time
                // holds "09:00" has no cells, so the text is "Practice".
                val text = row.selectFirst(".title, .schedule-title, .name")?.text()?.trim()
                    ?: cells.drop(1).joinToString(" ").ifBlank { row.text().removePrefix(time).trim() }
                // A row with neither a time nor a text is skipped.
                if (time.isBlank() && text.isBlank()) null else ScheduleItem(time, text)
            }
            // A day is kept if it has a title even when it has no items, and kept with items even
            // when its title is blank.
            if (title.isBlank() && items.isEmpty()) null else ScheduleDay(title, items)
        }

    /**
     * Página de un evento → enlaces de los días del programa (`.schedule-day[data-href]`).
     * A diferencia de [parseReportRefs], cada día expone también el rótulo de su fecha.
     */
    fun parseScheduleDayRefs(doc: Document, eventId: String): List<Pair<String, ReportRef>> = doc
        .select("section[data-pane=schedules] .schedule-day[data-href]")
        .mapNotNull { day ->
            val ref = reportRefFromElement(day, eventId) ?: return@mapNotNull null
            // Without data-schedule-date, the label joins the non-blank day and month texts, for
            // example "12" and "Mar" give "12 Mar". If both are missing the label is "".
            val label = day.attr("data-schedule-date").trim().ifBlank {
                listOfNotNull(
                    day.selectFirst(".schedule-day__day")?.text(),
                    day.selectFirst(".schedule-day__month")?.text()
                ).map { it.trim() }.filter { it.isNotBlank() }.joinToString(" ")
            }
            // Days without a numeric reportKey were already dropped by reportRefFromElement. Among
            // days that share a reportKey, distinctBy keeps the first.
            label to ref
        }
        .distinctBy { it.second.reportKey }

    /**
     * Cuerpo de un report de programa → filas del programa. La tabla enumera mangas
     * con hora de inicio/fin, clase, grupo/heat y comentario.
     */
    fun parseScheduleTable(doc: Document): List<ScheduleItem> {
        // A body without the schedule table gives an empty list.
        val table = doc.selectFirst("table.report-schedule-table") ?: return emptyList()
        // Only direct tbody rows are read, so header rows in thead are never parsed as items.
        return table.select("tbody > tr").mapNotNull { row ->
            val start = row.cellText("Start")
            // Cells are found by their data-label, not by position, so the column order in the
            // HTML does not matter.
            val event = row.cellText("Class")
            val group = row.cellText("Group")
            val heat = row.cellText("Heat")
            val comment = row.cellText("Comment")
            // Heat comes before group: heat "A" and group "2" give "A · 2". If both are blank, the
            // comment is used as the label.
            val participant = listOf(heat, group).filter { it.isNotBlank() }.joinToString(" · ")
                .ifBlank { comment }
            // A row that has only an end time or a class, with no start and no label, is dropped.
            if (start.isBlank() && participant.isBlank()) null
            else ScheduleItem(
                time = start,
                label = participant,
                end = row.cellText("End"),
                raceClass = event,
                group = group,
                heat = heat,
                comment = comment
            )
        }
    }

    /**
     * Picks the first td whose data-label equals the label, ignoring case. It returns "" when no
     * such cell exists.
     */
    private fun Element.cellText(label: String): String =
        select("td").firstOrNull { it.attr("data-label").equals(label, ignoreCase = true) }
            ?.text()?.trim().orEmpty()

    /**
     * Cabecera de un report (`.event-header`): título, meta (el primer `span` que no es
     * de clase lleva el rango de fechas compacto y el último, si es otro, la clase) y estado.
     */
    fun parseEventHeader(doc: Document): EventMetadata? {
        // A page without the header section gives null.
        val header = doc.selectFirst("section.event-header") ?: return null
        val title = header.selectFirst("h1")?.text()?.trim().orEmpty()
        val metaSpans = header.select(".event-meta > span")
        // The date range is the first direct span that lacks the class-label class.
        val dateRange = metaSpans.firstOrNull { !it.hasClass("event-meta__class") }?.text()?.trim().orEmpty()
        val lastSpan = metaSpans.lastOrNull()?.text()?.trim().orEmpty()
        // When there is only one span, or the last span has the same text as the date range, the
        // class label is left empty.
        val classLabel = if (lastSpan == dateRange) "" else lastSpan
        // The range is split on an en dash or a hyphen and the pieces are trimmed. For example,
        // "dd.mm – dd.mm.yyyy" gives the tokens "dd.mm" and "dd.mm.yyyy".
        val dateTokens = dateRange.split('–', '-').map { it.trim() }.filter { it.isNotBlank() }
        val finalToken = dateTokens.lastOrNull().orEmpty()
        // The suffix is whatever follows the last dot of the final token, here "yyyy". It is ""
        // when that token has no dot.
        val sharedSuffix = finalToken.substringAfterLast('.', missingDelimiterValue = "")
        val initialToken = dateTokens.firstOrNull().orEmpty()
        // A first token with exactly one dot takes the shared suffix, so "dd.mm" becomes
        // "dd.mm.yyyy". Any other first token is kept as it is.
        val completedInitial = if (
            initialToken.count { it == '.' } == 1 && sharedSuffix.isNotBlank()
        ) "$initialToken.$sharedSuffix" else initialToken
        // Takes the first class name that starts with "event-state--" and removes that prefix, so
        // "event-state--live" gives "live". With no state element the value is null, and it
        // becomes "" at construction.
        val stateClass = header.selectFirst(".event-state")?.classNames()
            ?.firstOrNull { it.startsWith("event-state--") }?.removePrefix("event-state--")
        // The class options are read from the whole document, not from the header section.
        val classOptions = doc.select("select#reportClass option")
            .map { it.text().trim() }.filter { it.isNotBlank() }
        // A header with a blank title still gives null. Fields not read from the header are passed
        // as empty strings or false.
        return if (title.isBlank()) null else EventMetadata(
            title,
            classLabel,
            "",
            "",
            completedInitial,
            finalToken,
            "",
            false,
            "",
            "",
            "",
            "",
            stateClass.orEmpty(),
            classOptions,
        )
    }

    /**
     * Nombre del país de una celda de bandera. Se usa el `alt` de la imagen sin el
     * prefijo "Flag"; si está vacío, el código de 2-3 letras del nombre de fichero del
     * `src`; el texto visible es el último recurso.
     */
    private fun paisDe(cell: Element?): String {
        // A missing cell, for example one found at index -1 by a caller, gives "".
        if (cell == null) return ""
        // The "Flag" prefix is removed case-sensitively. "Flag Spain" gives "Spain", while an alt
        // of just "Flag" becomes blank and falls through.
        val alt = cell.selectFirst("img[alt]")?.attr("alt")?.trim()
            ?.removePrefix("Flag")?.trim()
            ?.takeIf { it.isNotBlank() }
        if (alt != null) return alt
        // Takes the src file name up to its first dot, so ".../ab.svg" gives "ab".
        val code = cell.selectFirst("img[src]")?.attr("src")
            ?.substringAfterLast('/')?.substringBefore('.')?.trim()
        // Only a purely alphabetic 2–3 character name is accepted, and it is upper-cased to "AB".
        // A name like "flag_ab" is rejected, and the visible text is used instead.
        if (code != null && code.length in 2..3 && code.all { it.isLetter() }) {
            return code.uppercase()
        }
        return cell.text().trim()
    }

    /**
     * Report de agrupaciones → una parrilla por `table.report-group-table`, con
     * posición, nº, piloto, transpondedores y país de cada fila.
     */
    fun parseGroupArrangements(doc: Document, reportType: String): GroupArrangementPhase {
        // The phase title is the first h1 or h2 anywhere in the document.
        val title = doc.selectFirst("h1, h2")?.text()?.trim().orEmpty()
        val tables = doc.select("table.report-group-table")
        val groups = tables.mapIndexed { index, table ->
            val groupTitle = previousHeading(table) ?: "Grupo ${index + 1}"
            val headers = table.select("tr").firstOrNull()?.select("th,td")
                ?.map { it.text().normalizeHeader() }
                .orEmpty()
            // Dots are stripped when headers are normalized, so "No." matches "no". When a column
            // is missing, indexOfFirst gives -1 and getCell returns "". The indices assume header
            // cells and data cells line up one to one.
            val noIdx = headers.indexOfFirst { it == "no" || it == "n" }
            val driverIdx = headers.indexOfFirst { it.contains("driver") || it.contains("pilot") }
            // Spaces are kept by normalization, so "TX 1" matches but "TX1" does not.
            val tx1Idx = headers.indexOfFirst { it.contains("transponder 1") || it == "transponder" || it == "tx 1" }
            val tx2Idx = headers.indexOfFirst { it.contains("transponder 2") }
            // Índice de la columna "Country" según la clase de los `<col>` de la
            // `<colgroup>`; solo se usa si ninguna celda lleva `data-label=Country`.
            val countryColIdx = table.select("colgroup col")
                .indexOfFirst { it.hasClass("col-country") }
            // The first tr is treated as the header row and skipped.
            val rows = table.select("tr").drop(1).mapNotNull { tr ->
                val cells = tr.select("td")
                // Rows with only th cells are skipped.
                if (cells.isEmpty()) return@mapNotNull null
                // The position is always the first cell, whatever its header says.
                val position = cells.getOrNull(0)?.text()?.trim().orEmpty()
                val driver = GridDriver(
                    position = position,
                    carNumber = cells.getCell(noIdx),
                    driver = cells.getCell(driverIdx),
                    transponder1 = cells.getCell(tx1Idx),
                    transponder2 = cells.getCell(tx2Idx),
                    // Misma bandera que la vista de clasificación: nombre del país.
                    country = paisDe(
                        cells.firstOrNull { it.attr("data-label").equals("Country", ignoreCase = true) }
                            ?: cells.getOrNull(countryColIdx)
                    )
                )
                // Rows with neither a driver nor a car number are dropped, but a group whose rows
                // are all dropped is still returned with an empty list.
                if (driver.driver.isBlank() && driver.carNumber.isBlank()) null else driver
            }
            GroupArrangement(groupTitle, rows)
        }
        return GroupArrangementPhase(reportType, title, groups)
    }

    /**
     * Report de clasificación (`table.ranking-table`) → filas con posición, nº, piloto,
     * vueltas, puntos, tiempos y mangas. El detalle por manga sale de la fila
     * `.ranking-heat-details-row` que sigue a cada fila.
     */
    fun parseRanking(doc: Document, reportType: String): RankingPhase {
        val title = doc.selectFirst("h1, h2")?.text()?.trim().orEmpty()
        // Without a ranking table, headers and rows are empty and the phase is still returned.
        val table = doc.selectFirst("table.ranking-table")
        // Raw header texts are kept, because they serve as heat labels and are returned in the
        // phase.
        val headers = table?.select("tr")?.firstOrNull()?.select("th,td")
            ?.map { it.text().trim() }
            .orEmpty()
        val normalizedHeaders = headers.map { it.normalizeHeader() }
        // "tbody > tr" also matches rows of the heat tables nested inside the details rows. The
        // closest-table check keeps only rows that belong to the ranking table itself.
        val bodies = table?.select("tbody > tr")?.filter { it.closest("table") == table }.orEmpty()
        // Details rows are excluded as ranking rows, but each one is still reached from its
        // preceding row through nextElementSibling.
        val rows = bodies
            .filterNot { it.hasClass("ranking-heat-details-row") }
            .mapNotNull { rankingBody ->
            val cells = rankingBody.select("td")
            if (cells.isEmpty()) return@mapNotNull null
            // A header counts as a heat column when its normalized text starts with "heat" or is
            // exactly h followed by digits, such as "H1". It is labelled with the raw header, and
            // blank cells are dropped. For example, headers H1 and H2 with cells "3" and "" give
            // only ("H1", "3").
            val heats = headers
                .mapIndexedNotNull { index, header ->
                    val normalized = header.normalizeHeader()
                    if (normalized.startsWith("heat") || Regex("h\\d+").matches(normalized)) {
                        header to cells.getCell(index)
                    } else null
                }
                .filter { it.second.isNotBlank() }
            // Only the element immediately after the row is used, and only when it carries the
            // details-row class.
            val detailsRow = rankingBody.nextElementSibling()
                ?.takeIf { it.hasClass("ranking-heat-details-row") }
            // Each detail row that has a Heat cell becomes a summary of its non-blank values. For
            // example, heat "2" with L "12", a blank Total, Best "31.2" and P "5" gives ("Heat 2",
            // "L 12 · Best 31.2 · P 5").
            val popoverHeats = detailsRow?.select("table.ranking-heat-table tbody tr")
                ?.mapNotNull { tr -> tr.cellText("Heat").takeIf { it.isNotBlank() }?.let { heat ->
                    "Heat $heat" to listOf("L", "Total", "Best", "P")
                        .map { label -> label to tr.cellText(label) }
                        .filter { it.second.isNotBlank() }
                        .joinToString(" · ") { (label, value) -> "$label $value" }
                } }
                .orEmpty()
            // Reads the same detail rows into structured values. A heat counts when its row has
            // the is-counted class or contains a .heat-counted-yes element.
            val popoverCounts = detailsRow?.select("table.ranking-heat-table tbody tr")
                ?.mapNotNull { tr ->
                    val number = tr.cellText("Heat").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    RankingHeat(
                        heat = number,
                        counted = tr.hasClass("is-counted") || tr.selectFirst(".heat-counted-yes") != null,
                        laps = tr.cellText("L"),
                        total = tr.cellText("Total"),
                        best = tr.cellText("Best"),
                        average = tr.cellText("Average"),
                        points = tr.cellText("P")
                    )
                }.orEmpty()
            // Column indices are looked up again on every row from the same headers. lapsOrPoints
            // takes the first header that is exactly "l" or "p", and heats lists the header-column
            // heats before the popover heats. Rows whose driver and car number are both blank are
            // filtered out afterwards.
            RankingRow(
                rank = cells.getCell(normalizedHeaders.indexOfFirst { it == "r" || it.contains("rank") }),
                carNumber = cells.getCell(normalizedHeaders.indexOfFirst { it == "no" || it == "n" }),
                driver = cells.getCell(normalizedHeaders.indexOfFirst { it.contains("driver") || it.contains("pilot") }),
                lapsOrPoints = cells.getCell(normalizedHeaders.indexOfFirst { it == "l" || it == "p" }),
                pointsInfo = cells.getCell(normalizedHeaders.indexOfFirst { it.contains("points") }),
                total = cells.getCell(normalizedHeaders.indexOfFirst { it == "total" }),
                best = cells.getCell(normalizedHeaders.indexOfFirst { it == "best" }),
                heats = heats + popoverHeats,
                // Columna "Country" localizada solo por `data-label`.
                country = paisDe(
                    cells.firstOrNull { it.attr("data-label").equals("Country", ignoreCase = true) }
                ),
                heatInfo = rankingBody.cellText("Heat"),
                heatDetails = popoverCounts
            )
        }.filter { it.driver.isNotBlank() || it.carNumber.isNotBlank() }
        return RankingPhase(reportType, title, headers, rows)
    }

    /**
     * Report de participantes → lista de inscritos. Las columnas se localizan por el
     * texto normalizado de la cabecera; el país se busca primero por `data-label`.
     */
    fun parseParticipants(doc: Document): List<Participant> {
        // The first table matching either class is used. With no match, the result is an empty
        // list.
        val table = doc.selectFirst("table.report-participants-table, table.report-detail-table")
            ?: return emptyList()
        val rows = table.select("tr")
        val headers = rows.firstOrNull()?.select("th,td")
            ?.map { it.text().normalizeHeader() }
            .orEmpty()
        val noIdx = headers.indexOfFirst { it == "no" || it == "n" }
        // Headers are normalized with dots stripped, so an index is -1 when no header contains the
        // wanted text.
        val countryIdx = headers.indexOfFirst { it.contains("country") }
        val driverIdx = headers.indexOfFirst { it.contains("driver") || it.contains("pilot") }
        val clubIdx = headers.indexOfFirst { it.contains("club") }
        // Any header containing "transponder" also falls within extraTx, and so does the exact
        // header "tx 1". The primary transponder therefore also appears in the transponders list
        // when it is non-blank.
        val tx1Idx = headers.indexOfFirst { it.contains("transponder") || it == "tx 1" }
        // Índices de todas las columnas de transpondedor, sin tope.
        val extraTx = headers.indices.filter { i ->
            headers[i].contains("transponder") || Regex("tx \\d+").matches(headers[i])
        }
        // The first tr holds the headers, so it is skipped.
        return table.select("tr").drop(1).mapNotNull { tr ->
            val cells = tr.select("td")
            if (cells.isEmpty()) return@mapNotNull null
            // With no Country data-label and no country header, getOrNull(-1) gives null and the
            // country becomes "".
            val country = paisDe(
                cells.firstOrNull { it.attr("data-label").equals("Country", ignoreCase = true) }
                    ?: cells.getOrNull(countryIdx)
            )
            val participant = Participant(
                carNumber = cells.getCell(noIdx),
                name = cells.getCell(driverIdx),
                transponder = cells.getCell(tx1Idx),
                club = cells.getCell(clubIdx),
                country = country,
                // Todos los transpondedores no vacíos como lista.
                transponders = extraTx.map { cells.getCell(it) }.filter { it.isNotBlank() },
            )
            // Rows with neither a name nor a car number are dropped.
            if (participant.name.isBlank() && participant.carNumber.isBlank()) null else participant
        }
    }

    /** Tarjetas `article.host-card` → lista de promotoras. */
    fun parseOrganizers(doc: Document): List<OrganizerCard> = doc.select("article.host-card").mapNotNull { card ->
        val link = card.selectFirst(".host-info h2 a[href*=/en/organizers/]") ?: return@mapNotNull null
        // Cards without an organizer link in their title are dropped by the mapNotNull above.
        val meta = card.select(".host-meta span")
        // A leading rank such as "3. " is removed from the name. The country is the flag file name
        // without extension, not upper-cased, and a missing or non-numeric event count gives 0.
        OrganizerCard(
            organizerId = link.attr("href").substringAfterLast('/'),
            name = link.text().trim().replace(Regex("""^\d+\.\s*"""), ""),
            country = card.selectFirst(".host-country img")?.attr("src")?.substringAfterLast('/')?.substringBefore('.').orEmpty(),
            city = meta.firstOrNull { it.text().contains("City:", ignoreCase = true) }?.text()?.substringAfter(":")?.trim().orEmpty(),
            eventsCount = meta.firstOrNull { it.text().contains("Events:", ignoreCase = true) }?.text()?.substringAfter(":")?.trim()?.toIntOrNull() ?: 0
        )
    }

    /** Ficha detallada de una promotora. */
    fun parseOrganizerDetail(doc: Document): OrganizerDetail {
        // Takes the first element, in document order, that matches either selector.
        val name = doc.selectFirst(".host-detail-header h1, h1")?.text()?.trim().orEmpty()
        val infoItems = doc.select(".host-info-grid .info-item, .host-info-grid > div")
        val meta = linkedMapOf<String, String>()
        infoItems.forEach { item ->
            val raw = item.text().trim()
            // The key comes from a label element minus its trailing colon, otherwise from the text
            // before the first colon. With no colon, the whole text becomes the key.
            val key = item.selectFirst(".info-label, strong, dt")?.text()?.trim()?.removeSuffix(":") ?: raw.substringBefore(":")
            // The value comes from a value element, otherwise from the text after the first colon.
            // With no colon it is "". So "Location: Town" gives key "Location" and value "Town".
            val value = item.selectFirst(".info-value, dd")?.text()?.trim() ?: raw.substringAfter(":", "").trim()
            // A repeated key overwrites the earlier value but keeps its original position in the
            // LinkedHashMap.
            meta[key] = value
        }
        // jsoup tests each element once against the combined selector, so a row matched by both
        // selectors appears only once.
        val history = doc.select("table.host-history-table tbody tr, table.host-history-table tr").mapNotNull { tr ->
            val cells = tr.select("td")
            // Rows with fewer than two cells, such as header or spacer rows, are skipped.
            if (cells.size < 2) return@mapNotNull null
            // Elements.attr returns the href of the first matching link, or "" when none has one.
            val link = cells.select("a[href*=/en/report/], a[href*=/en/organizers/]").attr("href")
            OrganizerEvent(
                date = cells.getCell(0),
                name = cells.getCell(1),
                city = cells.getCell(2),
                eventId = link.substringAfterLast('/').takeIf { it != link }.orEmpty()
            )
        }
        val roles = doc.select(".host-event-row.championship-row, .championship-row").map { it.text().trim() }.filter { it.isNotBlank() }
        // A link with blank text is listed by its href instead. Duplicate entries are removed,
        // keeping the first.
        val contacts = doc.select("a[href^=mailto], a[href^=tel], .host-contact a[href]").map { it.text().trim().ifBlank { it.attr("href") } }.distinct()
        // The organizer id is not read from this page and stays empty. Each field takes the first
        // meta entry, in insertion order, whose key contains the word, ignoring case.
        return OrganizerDetail(
            organizerId = "",
            name = name,
            organization = meta.entries.firstOrNull { it.key.contains("Organization", true) }?.value.orEmpty(),
            location = meta.entries.firstOrNull { it.key.contains("Location", true) }?.value.orEmpty(),
            trackType = meta.entries.firstOrNull { it.key.contains("Track", true) }?.value.orEmpty(),
            elbeVoEvents = meta.entries.firstOrNull { it.key.contains("events", true) }?.value.orEmpty(),
            contacts = contacts,
            events = history,
            championships = roles
        )
    }

    private fun reportRefFromElement(el: Element, eventId: String): ReportRef? {
        // data-href takes priority, and a plain href is used only when data-href is blank.
        val href = el.attr("data-href").ifBlank { el.attr("href") }
        val reportKey = Regex("""reportKey=(\d+)""").find(href)?.groupValues?.get(1).orEmpty()
        // Elements without a numeric reportKey yield null, and callers drop them through
        // mapNotNull.
        if (reportKey.isBlank()) return null
        // For a link of the form /en/report/<eventId>/results?reportKey=5&reportType=race, this
        // gives sectionId "results", reportKey "5" and reportType "race". If the event prefix is
        // absent, substringAfter returns the whole href, so the sectionId is everything before
        // '?'.
        val sectionId = href.substringAfter("/en/report/$eventId/").substringBefore('?')
        val reportType = Regex("""reportType=([^&]+)""").find(href)?.groupValues?.get(1).orEmpty()
        // The label uses an h3 or strong element when there is one, otherwise the element's full
        // text.
        val title = el.selectFirst("h3, strong")?.text()?.trim() ?: el.text().trim()
        return ReportRef(
            sectionId = sectionId,
            reportKey = reportKey,
            reportType = reportType,
            label = title
        )
    }

    private fun previousHeading(table: Element): String? {
        // The first heading in the header of the nearest enclosing article takes priority.
        table.parents().firstOrNull { it.tagName() == "article" }
            ?.selectFirst("header h1, header h2, header h3")
            ?.text()?.trim()?.takeIf { it.isNotBlank() }
            ?.let { return it }
        // Otherwise walks back through the preceding siblings. The first one that is a heading or
        // contains one ends the search and returns its whole text, or null when that text is
        // blank.
        var sibling = table.previousElementSibling()
        while (sibling != null) {
            if (sibling.tagName().matches(Regex("h[1-6]")) || sibling.selectFirst("h1,h2,h3,h4,h5,h6") != null) {
                return sibling.text().trim().takeIf { it.isNotBlank() }
            }
            sibling = sibling.previousElementSibling()
        }
        // A null result makes the caller fall back to "Grupo n", numbered from 1.
        return null
    }

    /**
     * A negative index, as returned by indexOfFirst for a missing column, and an index past the
     * end both give "".
     */
    private fun List<Element>.getCell(index: Int): String =
        if (index < 0) "" else getOrNull(index)?.text()?.trim().orEmpty()

    /**
     * On top of normalize, removes all dots, so "No." becomes "no" and "Transponder 1" becomes
     * "transponder 1".
     */
    private fun String.normalizeHeader(): String = normalize(this).replace(".", "").trim()

    /** Insensible a mayúsculas y acentos, con los espacios colapsados. */
    private fun normalize(str: String): String =
        Normalizer.normalize(str.lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
}
