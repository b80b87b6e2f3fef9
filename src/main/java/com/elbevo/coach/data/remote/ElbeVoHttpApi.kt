package com.elbevo.coach.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/**
 * Driver HTTP sem WebView, usando Jsoup (parse) e org.json (REST).
 *
 * Serviços usados diretamente aqui:
 *  - `/rest/v1/event/{eventId}` → JSON com a metadata do evento.
 *  - `/en/report/{eventId}/{sectionId}` → HTML com a árvore de corridas e,
 *    via `?ajax=true`, os relatórios individuais.
 *
 * Não usa `runBlocking` em lugar nenhum. As chamadas são `suspend` e a
 * concorrência é resolvida pelo chamador.
 */
open class ElbeVoHttpApi {

    companion object {
        /** The ElbeVo site, read from [OutsideHosts]. */
        val BASE: String get() = OutsideHosts.elbevo
        val UA = "Pitwall-Coach/3.93 (Android)"
    }

    /**
     * Extrai o HTML do corpo JSON de uma resposta `/en/report/...?ajax=true`
     * e devolve um Document pronto para parsing com Jsoup.
     */
    internal fun unwrap(bodyJson: String): Pair<Document, Int> = ElbeVoParsers.unwrapReportHtml(bodyJson)

    /**
     * Busca a lista de eventos de uma seção. `query` filtra por nome;
     * null = sem filtro. `countryIds` restringe aos países informados.
     */
    open suspend fun listEvents(
        section: String,
        page: Int = 0,
        query: String? = null,
        countryIds: List<Int> = emptyList()
    ): Pair<List<EventCard>, Int> = withContext(Dispatchers.IO) {
        loadEvents(section, page, query, countryIds)
    }

    /**
     * Lista os países cadastrados no elbeVo. Usado pelo filtro por país.
     */
    suspend fun getCountries(section: String = "live"): List<CountryOption> =
        withContext(Dispatchers.IO) { fetchCountries(section) }

    /**
     * Pega o evento + lista de relatórios.
     */
    suspend fun getEventReports(eventId: String): EventReports =
        withContext(Dispatchers.IO) { fetchEventReports(eventId) }


    /**
     * Faz download + parse do esquema de grupos/classes. Devolve uma lista
     * com uma entrada por relatório da aba "groups". Reusa `getReportDocument`
     * para reutilizar a infra de unwrap.
     */
    suspend fun getGroupArrangements(
        eventId: String,
        sectionId: String
    ): List<GroupArrangementPhase> = withContext(Dispatchers.IO) {
        // One request fetches the report page, then one more runs per ref, one after another. The
        // result keeps the ref order, and any network or parse exception reaches the caller.
        getAuxiliaryReportRefs(eventId, sectionId, "groups").map { ref ->
            val doc = getReportDocument(eventId, ref.sectionId.ifBlank { sectionId }, ref.reportKey, ref.reportType)
            ElbeVoParsers.parseGroupArrangements(doc, ref.reportType)
        }
    }

    /**
     * Baixa e parseia a aba "Rankings" do report da seção [sectionId].
     * Devolve uma entrada por relatório da aba.
     *
     * Usa o mesmo helper `getReportDocument`.
     */
    suspend fun getRankings(
        eventId: String,
        sectionId: String
    ): List<RankingPhase> = withContext(Dispatchers.IO) {
        // Same flow as the group arrangements: one request per ref in ref order, with failures not
        // caught here.
        getAuxiliaryReportRefs(eventId, sectionId, "rankings").map { ref ->
            val doc = getReportDocument(eventId, ref.sectionId.ifBlank { sectionId }, ref.reportKey, ref.reportType)
            ElbeVoParsers.parseRanking(doc, ref.reportType)
        }
    }

    /**
     * Baixa e parseia o calendário de um evento, um item por dia.
     */
    suspend fun getSchedules(eventId: String, sectionId: String): List<ScheduleDay> =
        withContext(Dispatchers.IO) { loadSchedules(eventId, sectionId) }

    private suspend fun getAuxiliaryReportRefs(eventId: String, sectionId: String, pane: String): List<ReportRef> {
        // A 20-second timeout. Failures are not caught here and propagate to the calling suspend
        // function.
        val reportDoc = org.jsoup.Jsoup.connect("$BASE/en/report/$eventId/$sectionId")
            .userAgent(UA).timeout(20_000).get()
        // Refs from another section are dropped. Refs with a blank section are kept as belonging
        // to this one.
        return ElbeVoParsers.parseReportRefs(reportDoc, eventId, pane)
            .filter { it.sectionId == sectionId || it.sectionId.isBlank() }
    }

    internal fun getReportDocument(
        eventId: String, sectionId: String, reportKey: String, reportType: String
    ): org.jsoup.nodes.Document {
        // reportKey and reportType are inserted into the query without encoding.
        val ajaxUrl = "$BASE/en/report/$eventId/$sectionId?reportKey=$reportKey&reportType=$reportType&cType=json&ajax=true"
        val resp = org.jsoup.Jsoup.connect(ajaxUrl)
            .userAgent(UA)
            .header("X-Requested-With", "XMLHttpRequest")
            .ignoreContentType(true)
            .timeout(20_000)
            .execute()
        // The Int returned by unwrap is discarded, and only the document is used.
        return unwrap(resp.body()).first
    }

    /**
     * DECOMPOSIÇÃO DE TEMPO — matriz lap-a-lap por piloto.
     *
     * Lê as tabelas `table.run-lap-table` do relatório:
     *
     *   - **Linha 0** (cabeçalho): a primeira célula é o canto; as demais dão o
     *     nome de cada coluna. Aceita tanto `th` quanto `td`.
     *   - **Linhas 1..N**: 1ª célula é o número; demais são células no formato
     *     `"pos(+/-delta) tempo"`, ex.: `1(-2) 56.221`. O prefixo até o `)` é
     *     descartado antes de converter o tempo.
     *   - Linhas com número `0` vão para um mapa separado em vez da lista de tempos.
     *
     * Retorna um [LapMatrix] com os resultados da `table.run-result-table`, os
     * tempos por coluna e os tempos da linha `0`.
     */
    suspend fun getLapByLap(
        eventId: String, sectionId: String, reportKey: String, reportType: String
    ): LapMatrix = withContext(Dispatchers.IO) {
        // Network errors from the AJAX request are not caught and reach the caller.
        val doc = getReportDocument(eventId, sectionId, reportKey, reportType)
        parseLapMatrix(doc)
    }

    /**
     * Parser puro (testável) do relatório lap-by-lap: lê `table.run-result-table`
     * para os resultados e `table.run-lap-table` para os tempos por volta.
     */
    internal fun parseLapMatrix(doc: org.jsoup.nodes.Document): LapMatrix {
        // drop(1) skips the header row. Rows with fewer than 6 cells are dropped. A non-numeric
        // position or lap count becomes 0, and the team is "" when cell 6 is missing.
        val resultEls = doc.select("table.run-result-table tr").drop(1).mapNotNull { tr ->
            val cells = tr.select("td").map { it.text().trim() }
            if (cells.size < 6) return@mapNotNull null
            RunResult(
                position = cells[0].toIntOrNull() ?: 0,
                carNumber = cells[1],
                driver = cells[2],
                laps = cells[3].toIntOrNull() ?: 0,
                totalSec = ElbeVoTimingParsers.timeToSeconds(cells[4]),
                bestSec = ElbeVoTimingParsers.timeToSeconds(cells[5]),
                note = cells.getOrElse(6) { "" }
            )
        }

        val lapTimes = mutableMapOf<String, MutableList<Double>>()
        val lapZeroByPilot = mutableMapOf<String, Double>()

        // Iteramos todas as tabelas lap para acumular cabeçalho + linhas.
        doc.select("table.run-lap-table").forEach { table ->
            val rows = table.select("tr")
            // Without a header row, lapColumns is empty and every data row of that table is
            // skipped.
            val headerCells = rows.firstOrNull()?.select("th, td")?.drop(1)
            val lapColumns = headerCells?.map { it.text().trim() } ?: emptyList()
            // Each column gets its list up front, so it appears in the result even when it has no
            // times. A column name repeated in a later table adds to the same list.
            lapColumns.forEach { lapName -> lapTimes.getOrPut(lapName) { mutableListOf() } }

            rows.drop(1).forEach { tr ->
                val cells = tr.select("td").map { it.text().trim() }
                if (cells.isEmpty()) return@forEach
                val cardNumber = cells[0]
                cells.drop(1).forEachIndexed { idx, raw ->
                    val lapName = lapColumns.getOrNull(idx) ?: return@forEachIndexed
                    val time = ElbeVoTimingParsers.timeToSeconds(tempoDaCelula(raw))
                    // Cells whose time does not come out positive go into neither map, whether
                    // they are empty or failed to parse.
                    if (time > 0.0) {
                        // A row counts as the "0" row when its number parses to zero ("0" or
                        // "00"). It keeps one time per column, so a later zero row in any table
                        // overwrites an earlier one for the same column.
                        if (cardNumber.toIntOrNull() == 0) {
                            // Linha com número "0" guarda um único tempo por coluna
                            lapZeroByPilot[lapName] = time
                        } else {
                            // These lists keep no card number. Times are appended in row order
                            // across every lap table, so index i in one column need not be the
                            // same driver as index i in another.
                            lapTimes[lapName]?.add(time)
                        }
                    }
                }
            }
        }

        return LapMatrix(
            results = resultEls,
            lapsByDriver = lapTimes,
            arranqueSecPorPiloto = lapZeroByPilot
        )
    }

    /**
     * Isola o tempo principal de uma célula Lap-by-Lap, removendo o prefixo
     * `pos(±Δ)` que o elbeVo injeta na frente — só extrai o número puro.
     *
     * Exemplos:
     *   "1(-2) 56.221" → "56.221"
     *   "35.957"        → "35.957"
     *   "(+2) 0:01:05.984" → "0:01:05.984"
     */
    private fun tempoDaCelula(raw: String): String {
        // Tudo até o primeiro ')' é o prefixo de posição; sem ')' a célula fica inteira.
        val clean = raw.substringAfter(')', raw).trim()
        return clean
    }

    /**
     * Busca os participantes de uma seção.
     */
    suspend fun getParticipants(
        eventId: String,
        sectionId: String
    ): List<Participant> = withContext(Dispatchers.IO) {
        fetchParticipants(eventId, sectionId, this@ElbeVoHttpApi)
    }

    /**
     * URL da imagem de um relatório no backend elbevo.
     *
     * @param lang     idioma (ex.: "en", "fr", "de").
     * @param eventId  ID do evento.
     * @param sectionId ID da seção.
     * @param reportKey ID do relatório.
     * @param reportType Tipo do relatório na URL REST.
     * @param compact  repassado como parâmetro `compact` da URL.
     */
    fun getReportImageUrl(
        lang: String,
        eventId: String,
        sectionId: String,
        reportKey: String,
        reportType: String,
        compact: Boolean = false
    ): String = "$BASE/rest/v1/report-image/$lang/$eventId/$sectionId/$reportKey" +
        "?reportType=$reportType&compact=$compact"

    /**
     * URL do PDF de um relatório no backend elbevo.
     *
     * Blocos pedidos: overview, laps, analysis, gap-chart,
     * pace-distribution, jury, records, lap-heatmap.
     *
     * @param lang         idioma (ex.: "en").
     * @param eventId      ID do evento.
     * @param sectionId    ID da seção.
     * @param reportKey    ID do relatório.
     * @param reportType   Tipo do relatório.
     */
    fun getReportPdfUrl(
        lang: String,
        eventId: String,
        sectionId: String,
        reportKey: String,
        reportType: String
    ): String = "$BASE/rest/v1/report-pdf/$lang/$eventId/$sectionId/$reportKey" +
        "?reportType=$reportType&imageBlocks=overview,laps,analysis,gap-chart,pace-distribution,jury,records,lap-heatmap"

    /**
     * Hierarquia completa: fase > grupo > corrida.
     */
    suspend fun getReportHierarchy(eventId: String, sectionId: String): List<ReportPhase> =
        withContext(Dispatchers.IO) { fetchReportHierarchy(eventId, sectionId, this@ElbeVoHttpApi) }

    /**
     * Parser da árvore de runs do elbeVo. Reconhece a estrutura `.run-accordion`
     * com `details.phase > details.group > div.run-list > button`. Cada `button`
     * carrega `data-href` apontando pro endpoint AJAX `/en/report/{eventId}/{sectionId}?reportKey=N&reportType=M`.
     */
    internal fun parseRunAccordion(doc: org.jsoup.nodes.Document, eventId: String): List<ReportPhase> {
        // Prioridade 1: encontra aba runs ativa via data-pane
        // Prioridade 2: classe .run-accordion diretamente (qualquer aba)
        val accordion = doc.selectFirst("[data-pane=runs] .run-accordion")
            ?: doc.selectFirst(".run-accordion")
            ?: return emptyList()

        // ":root" is the accordion itself, so only its direct child phases are read. Groups below
        // are matched at any depth inside each phase.
        return accordion.select(":root > details.phase").map { phaseEl ->
            val phaseTitle = phaseEl.selectFirst("summary span.phase__title > strong")?.text()?.trim().orEmpty()
            val phaseSubtitle = phaseEl.selectFirst("summary span.phase__title > em")?.text()?.trim().orEmpty()
            val phaseChip = phaseEl.selectFirst("summary span.chip")?.text()
            val phaseStatus = parseChipStatus(phaseChip)

            val groups = phaseEl.select("details.group").map { groupEl ->
                val gTitle = groupEl.selectFirst("summary span.group__title > strong")?.text()?.trim().orEmpty()
                val gSub = groupEl.selectFirst("summary span.group__title > small")?.text()?.trim().orEmpty()
                val gChip = groupEl.selectFirst("summary span.chip")?.text()
                val gStatus = parseChipStatus(gChip)

                // Botões <button data-href="..."> dentro de .run-list
                val runs = groupEl.select("div.run-list > button.run-button[data-href]").map { btn ->
                    val href = btn.attr("data-href")
                    // Without the copy span, the whole button text is used, and that includes any
                    // chip text.
                    val runTitle = btn.selectFirst("span.run-button__copy > strong")?.text()?.trim() ?: btn.text().trim()
                    val runChip = btn.selectFirst("span.chip")?.text()
                    val runStatus = parseChipStatus(runChip)
                    // For "/en/report/E/S?reportKey=7&reportType=2" with eventId E this gives "S".
                    // If the prefix is absent, the whole href up to '?' is kept.
                    val sectionPart = href.substringAfter("/en/report/$eventId/").substringBefore('?')
                    // Runs without a numeric reportKey are removed by the filter below. reportType
                    // stops at the first non-word character, such as '&'.
                    val reportKey = Regex("reportKey=(\\d+)").find(href)?.groupValues?.get(1).orEmpty()
                    val reportType = Regex("reportType=(\\w+)").find(href)?.groupValues?.get(1).orEmpty()
                    RunReportEntry(
                        sectionId = sectionPart,
                        reportKey = reportKey,
                        reportType = reportType,
                        label = runTitle,
                        status = runStatus
                    )
                }.filter { it.reportKey.isNotEmpty() }

                ReportGroup(name = gTitle, runCount = gSub, status = gStatus, runs = runs)
            }

            ReportPhase(name = phaseTitle, subtitle = phaseSubtitle, status = phaseStatus, groups = groups)
        }
    }

    /**
     * Lê o chip da árvore e converte pro enum [RunStatus].
     * `Available` → AVAILABLE; `In progress` → IN_PROGRESS;
     * qualquer outro texto (ou chip ausente) → PLANNED.
     */
    private fun parseChipStatus(chipText: String?): RunStatus = when {
        chipText == null -> RunStatus.PLANNED
        // AVAILABLE is tested first, so a chip whose text matches both words becomes AVAILABLE.
        chipText.contains("AVAILABLE", ignoreCase = true) -> RunStatus.AVAILABLE
        chipText.contains("progress", ignoreCase = true) -> RunStatus.IN_PROGRESS
        else -> RunStatus.PLANNED
    }

    /**
     * Metadata do evento.
     *
     * Pipeline (sem `runBlocking` — usa `suspend` + `withContext`):
     *   1. GET `/rest/v1/event/{id}` (JSON).
     *   2. Fallback HTML `/en/report/{id}` — se a REST falhar, parse do
     *      cabeçalho da página via Jsoup.
     *   3. Retorna null se ambos falharem.
     */
    suspend fun getEventMetadata(eventId: String): EventMetadata? = withContext(Dispatchers.IO) {
        // Tentativa 1: endpoint REST (preferido).
        val rest = restMetadata(eventId)
        // A REST result skips the HTML request entirely. Any exception in the fallback becomes
        // null.
        if (rest != null) return@withContext rest
        // Tentativa 2: parse HTML (fallback).
        runCatching {
            val doc = Jsoup.connect("$BASE/en/report/$eventId")
                .userAgent(UA).timeout(20_000).get()
            ElbeVoParsers.parseEventHeader(doc)
        }.getOrNull()
    }

    /** Baixa `/rest/v1/event/{id}` e extrai a metadata; null se falhar ou STATUS != OK. */
    private fun restMetadata(eventId: String): EventMetadata? {
        return try {
            val res = Jsoup.connect("$BASE/rest/v1/event/$eventId")
                .userAgent(UA).ignoreContentType(true).timeout(15_000).execute()
            val obj = org.json.JSONObject(res.body())
            // Any STATUS other than "OK" gives null, which sends getEventMetadata to the HTML
            // fallback.
            if (obj.optString("STATUS") != "OK") return null
            // A missing EVENT object throws, and the catch below turns that into null.
            val ev = obj.getJSONObject("EVENT")
            EventMetadata(
                eventName = ev.optString("eventName", ""),
                organizer = ev.optString("organizer", ""),
                hostName = ev.optString("hostName", ""),
                block = ev.optString("block", ""),
                startDate = ev.optString("startDate", ""),
                endDate = ev.optString("endDate", ""),
                contactEmail = ev.optString("notification", ""),
                registrationEnabled = ev.optBoolean("registrationEnabled", false),
                registrationOpen = ev.optString("registrationOpen", ""),
                registrationClose = ev.optString("registrationClose", ""),
                entryFee = ev.optString("entryFee", ""),
                currency = ev.optString("currency", ""),
            )
        } catch (e: Exception) {
            // A network failure, invalid JSON or missing EVENT all end here as null, never as an
            // exception.
            null
        }
    }

    /**
     * Lista de campeonatos, paginada. `season` filtra por temporada;
     * null = todas as temporadas.
     */
    suspend fun listChampionships(
        page: Int = 0,
        query: String? = null,
        season: Int? = null
    ): Pair<List<ChampionshipCard>, Int> = withContext(Dispatchers.IO) {
        loadChampionships(page, query, season)
    }

    /**
     * Lista de organizadores do elbeVo, paginada, com filtro opcional por nome
     * e países.
     */
    suspend fun listOrganizers(
        page: Int = 0,
        query: String? = null,
        countryIds: List<Int> = emptyList()
    ): Pair<List<OrganizerCard>, Int> =
        withContext(Dispatchers.IO) { loadOrganizers(page, query, countryIds) }

    /**
     * Detalhe de um organizador + suas seções.
     */
    suspend fun getOrganizerDetail(organizerId: String): OrganizerDetail =
        withContext(Dispatchers.IO) { fetchOrganizerDetail(organizerId) }

    /**
     * Classificação de um campeonato (ver [fetchChampionshipRanking]).
     */
    suspend fun getChampionshipRanking(championshipId: String): ChampionshipRanking =
        withContext(Dispatchers.IO) { fetchChampionshipRanking(championshipId) }

}
