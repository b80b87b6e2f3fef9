/*
 * Renders three tabs of an event detail screen: published results by phase, starting grids, and
 * the ranking with per-heat views and, for finals, predictions. Each tab switches on its own state
 * type: Idle and Loading show ACarregar, Error shows Falhou with the retry callback, and Success
 * builds the content. Follow status flows through the grid and ranking tabs as a query lambda and
 * a toggle lambda, passed down to each row's SeguirEstrela. In the grid and ranking tabs the
 * selected phase is an index into a filtered phase list, and the ranking tab keeps further state
 * per phase: heat results, selected sub-view, prediction rule and heat count.
 */
package com.elbevo.coach.presentation.detail

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elbevo.coach.data.remote.GridDriver
import com.elbevo.coach.data.remote.GroupArrangement
import com.elbevo.coach.data.remote.RankingPhase
import com.elbevo.coach.data.remote.RankingRow
import com.elbevo.coach.data.remote.ReportGroup
import com.elbevo.coach.data.remote.ReportPhase
import com.elbevo.coach.data.remote.RunReportEntry
import com.elbevo.coach.data.remote.RunStatus
import com.elbevo.coach.presentation.theme.pitwallCard
import com.elbevo.coach.presentation.theme.pitwallDimGray
import com.elbevo.coach.presentation.theme.pitwallDivider
import com.elbevo.coach.presentation.theme.pitwallGray
import com.elbevo.coach.presentation.theme.pitwallWhite
import com.elbevo.coach.presentation.theme.racingAmber
import com.elbevo.coach.presentation.theme.racingCyan
import com.elbevo.coach.presentation.theme.racingGreen
import com.elbevo.coach.presentation.theme.racingPurple
import com.elbevo.coach.presentation.theme.statusAvailable
import com.elbevo.coach.presentation.theme.statusInProgress

// --- Resultados ---------------------------------------------------------------------------
//
// Lista de fases publicadas com as mangas correspondentes; carregar numa manga publicada abre o
// seu resultado. Cada fase é um cartão que se expande/recolhe.

@Composable
fun SeparadorResultados(
    estado: HierarchyState,
    eventId: String,
    onTentar: () -> Unit,
    /** Abre uma manga publicada. */
    onAbrir: (String, String, String, String, String) -> Unit,
) {
    // Idle and Loading render the same placeholder, so a first load and a reload look alike until
    // Success or Error arrives.
    when (estado) {
        is HierarchyState.Idle,
        is HierarchyState.Loading -> ACarregar()
        is HierarchyState.Error -> Falhou(estado.message, onTentar)
        is HierarchyState.Success -> {
            val fases = estado.phases
            // True as soon as any group of any phase has at least one run. Phases are not filtered
            // here, so once one run exists the list also shows phases whose groups are all empty.
            val temResultados = fases.any { f -> f.groups.any { g -> g.runs.isNotEmpty() } }
            if (!temResultados) {
                SemNada(
                    "Ainda sem resultados",
                    "Aparecem aqui à medida que as mangas forem corridas.",
                )
            } else LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = FOLGA_DO_BOTAO),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Items are addressed by index into fases, so both the content type and the item
                // content helpers receive that same list and must read it by the same index.
                items(
                    fases.size,
                    contentType = TipoDosItens(SemChave, fases),
                    itemContent = FaseItemContent(fases, onAbrir, eventId),
                )
            }
        }
    }
}

/**
 * Cartão de uma fase dos resultados: cabeçalho c/ o nome, o resumo e a seta de expandir; ao
 * expandir, cada grupo nomeado c/ a sua lista de mangas (carregar na manga ABRE o resultado). As
 * fases por correr entram RECOLHIDAS; as restantes abrem de caras.
 */
@Composable
internal fun CartaoDaFase(
    fase: ReportPhase,
    onAbrir: (RunReportEntry) -> Unit,
) {
    // Keyed on the phase name, so a different phase in this slot starts fresh. Only PLANNED phases
    // begin collapsed; IN_PROGRESS and AVAILABLE begin expanded. After that the header tap flips
    // the flag.
    var aberta by remember(fase.name) { mutableStateOf(fase.status != RunStatus.PLANNED) }
    // The same colour tints the side strip and every group title in the expanded body.
    val cor = corDaFase(fase.name)
    Card(
        modifier = Modifier.fillMaxWidth().animateContentSize(),
        colors = CardDefaults.cardColors(containerColor = pitwallCard),
        shape = RoundedCornerShape(12.dp),
    ) {
        // Cabeçalho — recolhe/expande.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { aberta = !aberta }
                .heightIn(min = 56.dp)
                .padding(end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The strip has a fixed 56dp height, matching the header's minimum height. A header
            // that grows taller than 56dp leaves the strip shorter than the row.
            Box(Modifier.width(4.dp).height(56.dp).background(cor))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    nomeDaFase(fase.name).uppercase(),
                    color = pitwallWhite, fontWeight = FontWeight.Bold, fontSize = 15.sp, letterSpacing = 0.8.sp,
                )
                // Counts runs across all groups, including groups that GrupoDeMangas later skips
                // because they are empty. For example, groups with 3 and 0 runs give "2 grupos · 3
                // mangas".
                val totalMangas = fase.groups.sumOf { it.runs.size }
                // The plural "s" is added for any count other than exactly 1, so zero reads "0
                // grupos" / "0 mangas".
                Text(
                    "${fase.groups.size} grupo${if (fase.groups.size == 1) "" else "s"} · $totalMangas manga${if (totalMangas == 1) "" else "s"}",
                    color = pitwallDimGray, fontSize = 11.sp,
                )
            }
            // Shows the phase status next to the arrow, whether the card is open or closed.
            EtiquetaDeEstado(fase.status)
            Spacer(Modifier.width(6.dp))
            Icon(
                if (aberta) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                contentDescription = null, tint = pitwallDimGray, modifier = Modifier.size(22.dp),
            )
        }

        // Conteúdo (só se expandido) — grupos nomeados, cada um c/ as suas mangas
        AnimatedVisibility(visible = aberta) {
            // Each group draws its own divider above its title, so no divider is needed between
            // the header and the first group.
            Column {
                fase.groups.forEach { grupo ->
                    GrupoDeMangas(grupo, cor, onAbrir)
                }
            }
        }
    }
}

/** Um grupo nomeado c/ as suas mangas; só as publicadas abrem o resultado. */
@Composable
private fun GrupoDeMangas(
    grupo: ReportGroup,
    cor: Color,
    onAbrir: (RunReportEntry) -> Unit,
) {
    // An empty group renders nothing at all: no divider, no title and no trailing spacer.
    if (grupo.runs.isEmpty()) return
    HorizontalDivider(color = pitwallDivider)
    Text(
        grupo.name,
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp),
        color = cor, fontWeight = FontWeight.Bold, fontSize = 12.sp, letterSpacing = 0.6.sp,
    )
    for (manga in grupo.runs) {
        // Only AVAILABLE runs can be opened. IN_PROGRESS and PLANNED runs are shown dimmed with
        // their status label instead of the arrow.
        val publicada = manga.status == RunStatus.AVAILABLE
        // The clickable modifier is chained in only for published runs, so other rows ignore taps
        // and show no ripple.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (publicada) Modifier.clickable { onAbrir(manga) } else Modifier)
                .heightIn(min = 48.dp)
                .padding(start = 16.dp, end = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label all width left over by the trailing icon or label. Long
            // labels wrap to two lines and are then ellipsised.
            Text(
                manga.label,
                modifier = Modifier.weight(1f),
                color = if (publicada) pitwallWhite else pitwallDimGray,
                fontSize = 14.sp, fontWeight = FontWeight.Medium,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            if (publicada) {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = "Ver resultado", tint = racingGreen, modifier = Modifier.size(22.dp),
                )
            } else {
                EtiquetaDeEstado(manga.status)
            }
        }
    }
    // Bottom gap after the last run of each non-empty group.
    Spacer(Modifier.height(6.dp))
}

/** Etiqueta pequena em maiúsculas ("PUBLICADO", "EM CURSO", "POR CORRER"). */
@Composable
private fun EtiquetaDeEstado(estado: RunStatus) {
    // A when used as an expression over the enum must be exhaustive, so any new RunStatus value
    // stops compilation here until it gets a colour and text.
    val (cor, texto) = when (estado) {
        RunStatus.AVAILABLE -> statusAvailable to "PUBLICADO"
        RunStatus.IN_PROGRESS -> statusInProgress to "EM CURSO"
        RunStatus.PLANNED -> pitwallDimGray to "POR CORRER"
    }
    // The background uses the text colour at 14% alpha, so each status gets a faint pill of its
    // own hue.
    Text(
        texto,
        color = cor, fontWeight = FontWeight.Bold, fontSize = 9.sp, letterSpacing = 0.6.sp,
        modifier = Modifier
            .background(cor.copy(alpha = 0.14f), RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 3.dp),
    )
}

/** Cor da faixa lateral conforme o tipo de fase. */
private fun corDaFase(nome: String): Color = when {
    // Case-insensitive substring checks run in order, and the first match wins. "Qualifying Final"
    // is amber because "final" is tested before "qual"; "Timed Practice" is green because "timed"
    // precedes "practice".
    nome.contains("final", true) -> racingAmber
    nome.contains("qual", true) -> racingCyan
    nome.contains("timed", true) -> racingGreen
    nome.contains("practice", true) || nome.contains("controlled", true) || nome.contains("trein", true) -> racingPurple
    else -> pitwallGray
}

// --- Grelhas ------------------------------------------------------------------------------

/** Grelhas de partida, organizadas por fase; os grupos sem pilotos não entram. */
@Composable
fun SeparadorGrelhas(
    estado: GroupArrangementState,
    onTentar: () -> Unit,
    eSeguido: (nome: String, transponder: String?) -> Boolean,
    onSeguir: (nome: String, transponder: String?) -> Unit,
) {
    when (estado) {
        is GroupArrangementState.Idle,
        is GroupArrangementState.Loading -> ACarregar()
        is GroupArrangementState.Error -> Falhou(estado.message, onTentar)
        is GroupArrangementState.Success -> {
            // Phases in which no group has drivers are dropped before selection, so the selector
            // index refers to this filtered list and never to estado.phases.
            val fases = estado.phases.filter { f -> f.groups.any { g -> g.drivers.isNotEmpty() } }
            if (fases.isEmpty()) {
                SemNada(
                    "Ainda sem grelhas",
                    "O organizador publica-as depois de fechar as inscrições ou a qualificação.",
                )
            } else {
                // Um tipo de fase de cada vez, escolhido no seletor; a grelha desce por baixo.
                var faseSel by remember(fases.size) { mutableIntStateOf(0) }
                // The selected index is remembered keyed on the filtered count, so it resets to 0
                // whenever the number of phases changes. coerceIn still clamps it: index 2 with
                // two phases reads index 1. The list is known to be non-empty here, so lastIndex
                // is at least 0.
                val fase = fases[faseSel.coerceIn(0, fases.lastIndex)]

                Column(Modifier.fillMaxSize()) {
                    // Labels come from each phase's reportType, not its name. The callback only
                    // stores the new index, which recomposes with another phase.
                    SeletorDeFase(fases.map { nomeDaFase(it.reportType) }, faseSel) { faseSel = it }
                    // Top padding is 12dp when there is a single phase and 0dp otherwise.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(
                            start = 16.dp, end = 16.dp,
                            top = if (fases.size < 2) 12.dp else 0.dp, bottom = FOLGA_DO_BOTAO,
                        ),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Groups are filtered again inside the chosen phase: the phase survived
                        // because at least one group had drivers, but its other groups may still
                        // be empty.
                        val grupos = fase.groups.filter { it.drivers.isNotEmpty() }
                        items(
                            grupos.size,
                            contentType = TipoDosItens(SemChave, grupos),
                            itemContent = GrelhaItemContent(grupos, eSeguido, onSeguir),
                        )
                    }
                }
            }
        }
    }
}

/** Um grupo da grelha: cabeçalho c/ nome + nº de pilotos, depois a ordem de partida piloto a piloto. */
@Composable
internal fun CartaoDaGrelha(
    grupo: GroupArrangement,
    eSeguido: (String, String?) -> Boolean,
    onSeguir: (String, String?) -> Unit,
) {
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = pitwallCard),
    ) {
        // The subtitle is the driver count, singular only for exactly one.
        TituloDoBloco(grupo.name, "${grupo.drivers.size} piloto" + (if (grupo.drivers.size == 1) "" else "s"))
        // A divider precedes every row except the first, inset 58dp from the start.
        grupo.drivers.forEachIndexed { i, pos ->
            if (i > 0) HorizontalDivider(modifier = Modifier.padding(start = 58.dp), color = pitwallDivider)
            LinhaDaGrelha(pos, eSeguido, onSeguir)
        }
    }
}

/**
 * One starting slot: position, driver name, country, car number and transponder, plus the follow
 * star keyed by name and transponder.
 */
@Composable
private fun LinhaDaGrelha(
    pos: GridDriver,
    eSeguido: (String, String?) -> Boolean,
    onSeguir: (String, String?) -> Unit,
) {
    // Takes the first of the two transponders that is neither null nor blank, and null if neither
    // qualifies. The same value is shown on screen and passed to both follow callbacks, so the
    // follow key matches what the user sees.
    val transponder = listOf(pos.transponder1, pos.transponder2).firstOrNull { !it.isNullOrBlank() }
    // heightIn: linha densa mas tocável.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(start = 14.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Posicao(pos.position)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                pos.driver, color = pitwallWhite, fontWeight = FontWeight.SemiBold, fontSize = 15.sp,
                maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                PaisCodigo(pos.country)
                // The car number is hidden when null, blank, or exactly "0".
                if (!pos.carNumber.isNullOrBlank() && pos.carNumber != "0") {
                    Text("nº ${pos.carNumber}", color = racingAmber, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                }
                transponder?.let {
                    Text(transponderLimpo(it), color = pitwallDimGray, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                }
            }
        }
        // Follow state is queried with the same name and transponder pair that the star's tap
        // hands to onSeguir.
        val segue = eSeguido(pos.driver, transponder)
        SeguirEstrela(segue) { onSeguir(pos.driver, transponder) }
    }
}

// --- Classificação ------------------------------------------------------------------------

@Composable
fun SeparadorClassificacao(
    estado: RankingState,
    onTentar: () -> Unit,
    eSeguido: (nome: String) -> Boolean,
    onSeguir: (nome: String) -> Unit,
) {
    // Same state handling as the other tabs; only Success gets past the placeholders.
    when (estado) {
        is RankingState.Idle,
        is RankingState.Loading -> ACarregar()
        is RankingState.Error -> Falhou(estado.message, onTentar)
        is RankingState.Success -> {
            // Só as fases com linhas.
            val fases = estado.phases.filter { it.rows.isNotEmpty() }
            // Checked after dropping phases without rows, so a ranking with only empty phases
            // shows the empty message.
            if (fases.isEmpty()) {
                SemNada(
                    "Ainda sem classificação",
                    "Sai quando a qualificação ou as finais tiverem resultados.",
                )
            } else {
                // Por defeito mostrar a 1ª fase disponível; o seletor troca entre as restantes.
                var faseSel by remember(fases.size) { mutableIntStateOf(0) }
                // Same clamping as in the grid tab: the index resets when the phase count changes
                // and is coerced into range.
                val fase = fases[faseSel.coerceIn(0, fases.lastIndex)]
                // Dados derivados guardados POR FASE.
                val mangas = remember(fase) { mangasDaFase(fase) }
                // Maps each heat id to resultadoDaManga(fase, m). Because it is remembered on
                // fase, results are rebuilt only when the selected phase changes.
                val porManga = remember(fase) { mangas.associateWith { m -> resultadoDaManga(fase, m) } }
                // Sub-seletor: 0 = classificação, 1..n = cada manga, n + 1 = previsões.
                var mangaSel by remember(fase) { mutableIntStateOf(0) }
                // Finals get the label "Classificação final"; the label is reused as the first
                // sub-tab and as the card title.
                val vistaClassificacao = if (eFinal(fase)) "Classificação final" else "Classificação"
                // Finais com mangas → vista extra "Previsões".
                val previsoes = eFinal(fase) && mangas.isNotEmpty()
                // The rule and the total heat count reset together when the phase changes. The
                // rule starts from regraProvavel(fase), and the heat count starts at the number of
                // heats already present; the Previsões view can change both.
                var regra by remember(fase) { mutableStateOf(regraProvavel(fase)) }
                var totalMangas by remember(fase) { mutableIntStateOf(mangas.size) }
                // A previsão só se calcula com a vista "Previsões" aberta.
                val previsao = remember(fase, regra, totalMangas, mangaSel) {
                    // Sub-view indices are 0 for the ranking, 1..n for heats and n + 1 for
                    // predictions. With 3 heats, prediction runs only at index 4. The key includes
                    // mangaSel, so leaving that tab drops the result to an empty list.
                    if (previsoes && mangaSel == mangas.size + 1) preverFinais(fase, regra, totalMangas, 3000)
                    else emptyList()
                }
                Column(Modifier.fillMaxSize()) {
                    SeletorDeFase(fases.map { nomeDaFase(it.reportType) }, faseSel) { faseSel = it }
                    // The sub-selector appears only when the phase has heats. A 10dp spacer
                    // replaces the gap left when there is a single phase.
                    if (mangas.isNotEmpty()) {
                        if (fases.size < 2) Spacer(Modifier.height(10.dp))
                        // Classificação + cada manga + (nas finais) Previsões
                        SeletorDeVista(
                            listOf(vistaClassificacao) + mangas.map { nomeDaManga(fase, it) } +
                                listOfNotNull(if (previsoes) "Previsões" else null),
                            mangaSel,
                        ) { mangaSel = it }
                    }
                    // Top padding is 12dp only when there is a single phase and no heats;
                    // otherwise a selector sits directly above the list.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(
                            start = 16.dp, end = 16.dp,
                            top = if (fases.size < 2 && mangas.isEmpty()) 12.dp else 0.dp,
                            bottom = FOLGA_DO_BOTAO,
                        ),
                    ) {
                        // The predictions branch needs both a final with heats and index n + 1. In
                        // any other phase the selector never offers that index.
                        if (previsoes && mangaSel == mangas.size + 1) {
                            item {
                                Previsoes(
                                    regra, mangas.size, totalMangas, previsao,
                                    { regra = it }, { totalMangas = it },
                                    eSeguido, onSeguir,
                                )
                            }
                        } else {
                            // Index 0 gives getOrNull(-1), which is null, and 1..n give a heat.
                            // Any index without a heat falls through to the ranking card.
                            val manga = mangas.getOrNull(mangaSel - 1)
                            if (manga != null) {
                                // A heat missing from the map yields an empty list, so nothing is
                                // drawn rather than an error.
                                val resultados = porManga[manga].orEmpty()
                                // One card per group within the selected heat.
                                items(resultados) { grupo ->
                                    CartaoDaManga(grupo, eSeguido, onSeguir)
                                }
                            } else {
                                item {
                                    CartaoDaClassificacao(fase, vistaClassificacao, mangas, porManga, eSeguido, onSeguir)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Classificação da fase: uma linha por piloto, c/ o lugar em cada manga. */
@Composable
private fun CartaoDaClassificacao(
    fase: RankingPhase,
    vistaClassificacao: String,
    mangas: List<String>,
    porManga: Map<String, List<GrupoDaManga>>,
    eSeguido: (String) -> Boolean,
    onSeguir: (String) -> Unit,
) {
    // Decides once per card whether rows show a points total or a time total with laps.
    val porPontos = porPontos(fase)
    // Heat labels are prefixed with F in finals and M otherwise, so heat "2" of a final shows as
    // "F2".
    val letra = if (eFinal(fase)) "F" else "M"
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = pitwallCard),
    ) {
        // With no heats the subtitle is empty. Otherwise it names the unit: final in finals, manga
        // elsewhere.
        TituloDoBloco(vistaClassificacao, if (mangas.isNotEmpty()) "lugar em cada " + (if (eFinal(fase)) "final" else "manga") else "")
        fase.rows.forEachIndexed { i, linha ->
            if (i > 0) HorizontalDivider(modifier = Modifier.padding(start = 58.dp), color = pitwallDivider)
            // For each heat, the driver's entry is matched on the trimmed heat name; heats without
            // an entry for this driver are skipped. The place is searched across all groups of
            // that heat by exact driver name and stays null if absent. Each Triple is label, place
            // and the entry's counted flag.
            val resultados = mangas.mapNotNull { m ->
                linha.heatDetails.firstOrNull { it.heat.trim() == m }?.let { h ->
                    val lugar = porManga[m]?.flatMap { it.linhas }?.firstOrNull { it.piloto == linha.driver }?.posicao
                    Triple("$letra$m", lugar, h.counted)
                }
            }
            // Follow state is keyed by driver name alone in this tab.
            LinhaDaClassificacao(linha, porPontos, resultados, eSeguido(linha.driver)) { onSeguir(linha.driver) }
        }
    }
}

/** Total em pontos: a coluna "Points info" OU alguma linha c/ pointsInfo preenchido. */
private fun porPontos(fase: RankingPhase): Boolean =
    fase.columns.any { it.trim().equals("Points info", ignoreCase = true) } ||
        fase.rows.any { it.pointsInfo.isNotBlank() }

/**
 * One ranking row: rank, name, country with per-heat places or best heat, and on the right either
 * points or total plus laps, then the follow star.
 */
@Composable
private fun LinhaDaClassificacao(
    linha: RankingRow,
    porPontos: Boolean,
    lugaresPorManga: List<Triple<String, Int?, Boolean>>,
    segue: Boolean,
    onSeguir: () -> Unit,
) {
    Row(
        // Duas linhas possíveis (nome + país/lugares por manga): respirar mais.
        modifier = Modifier.fillMaxWidth().heightIn(min = 60.dp).padding(start = 14.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Posicao(linha.rank)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                linha.driver,
                color = pitwallWhite,
                fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp,
                maxLines = 1,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(3.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                PaisCodigo(linha.country)
                // Per-heat places take precedence. heatInfo is shown only when there are none and
                // the ranking is not by points.
                if (lugaresPorManga.isNotEmpty()) {
                    LugaresPorManga(lugaresPorManga)
                } else if (!porPontos && linha.heatInfo.isNotBlank()) {
                    Text(
                        "melhor na manga ${linha.heatInfo}",
                        color = pitwallDimGray, fontSize = 11.sp,
                        maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                    )
                }
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            // The same lapsOrPoints field is read as points in points mode and as a lap count
            // otherwise. A blank value shows "–".
            if (porPontos) {
                // Por pontos: o número grande é o total em pontos
                Text(
                    linha.lapsOrPoints.ifBlank { "–" },
                    color = racingGreen, fontWeight = FontWeight.Bold, fontSize = 17.sp,
                    fontFamily = FontFamily.Monospace,
                )
                Text("pontos", color = pitwallDimGray, fontSize = 10.sp)
            } else {
                Text(
                    linha.total.ifBlank { "–" },
                    color = racingGreen, fontWeight = FontWeight.Bold, fontSize = 15.sp,
                    fontFamily = FontFamily.Monospace,
                )
                // In time mode the laps line is omitted entirely when lapsOrPoints is blank.
                if (linha.lapsOrPoints.isNotBlank()) {
                    Text(linha.lapsOrPoints + " voltas", color = pitwallGray, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                }
            }
        }
        // The star receives the precomputed follow state and a callback that is already bound to
        // this row's driver.
        SeguirEstrela(segue, onSeguir)
    }
}
