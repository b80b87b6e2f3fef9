@file:OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)

package com.elbevo.coach.presentation.live

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.elbevo.coach.data.local.FavoritePilotEntity
import com.elbevo.coach.data.repository.ConnectionState
import com.elbevo.coach.domain.model.CompetitorTelemetry
import com.elbevo.coach.domain.model.LineState
import com.elbevo.coach.domain.model.RaceSnapshot
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.PitwallColors
import com.elbevo.coach.presentation.theme.pitwallBlack
import com.elbevo.coach.presentation.theme.pitwallCard
import com.elbevo.coach.presentation.theme.pitwallCardElevated
import com.elbevo.coach.presentation.theme.pitwallDimGray
import com.elbevo.coach.presentation.theme.pitwallDivider
import com.elbevo.coach.presentation.theme.pitwallGray
import com.elbevo.coach.presentation.theme.pitwallWhite
import com.elbevo.coach.presentation.theme.racingAmber
import com.elbevo.coach.presentation.theme.racingGreen
import com.elbevo.coach.presentation.theme.racingPurple
import com.elbevo.coach.presentation.theme.racingRed
import com.elbevo.coach.presentation.theme.statusInProgress
import com.elbevo.coach.shared.time.nowMs
import kotlinx.coroutines.delay

// Larguras das colunas da tabela; a coluna do NOME ocupa o resto.
private val COL_P = 30.dp
private val COL_DELTA = 22.dp
private val COL_NUM = 30.dp
private val COL_LAPS = 26.dp
private val COL_TIME = 54.dp
private val COL_TREND = 18.dp

/**
 * Ecrã de cronometragem ao vivo: header com tempo restante + estado + barra de
 * progresso da manga, tabela com cabeçalho (P, ±, Nº, PILOTO, L, última, best, gap, ▲▼)
 * e barra inferior com PIT BOARD + STOP. Destaca a minha linha, o rival, os favoritos,
 * as best-laps a roxo, as linhas MISSED/LOST e o progresso da volta. Tocar num piloto
 * abre o mini Pit Board num bottom-sheet.
 */
@Composable
fun LiveTimingScreen(
    snapshot: RaceSnapshot?,
    connected: ConnectionState,
    /** Instante da última transmissão com dados (epoch-ms). */
    lastSnapshotAt: Long?,
    /** Pedido manual de atualização em curso. */
    refreshing: Boolean,
    /** Mensagem transitória do botão Atualizar; o pai limpa-a ao ser mostrada. */
    refreshMessage: String? = null,
    onRefreshMessageShown: () -> Unit = {},
    myTransponder: String?,
    rivalTransponder: String? = null,
    favoritePilots: List<FavoritePilotEntity> = emptyList(),
    onFavToggle: (String, String?) -> Unit = { _, _ -> },
    onSetRival: (String?) -> Unit = {},
    onRefresh: () -> Unit = {},
    onBack: () -> Unit,
    onPitBoard: () -> Unit,
    onOpenCompetitor: (CompetitorTelemetry) -> Unit = { onPitBoard() },
    onStop: () -> Unit,
) {
    // Bottom-sheet com o Pit Board do piloto tocado.
    var sheetCompetitor by remember { mutableStateOf<CompetitorTelemetry?>(null) }
    // Relógio local para o badge de dados ao vivo; só corre enquanto o ecrã está RESUMED.
    var now by remember { mutableLongStateOf(nowMs()) }
    val owner = LocalLifecycleOwner.current
    // `repeatOnLifecycle` cancels the loop when the screen drops below RESUMED and restarts it on
    // resume, so `now` ticks once per second only while visible. That tick is what advances the
    // badge's age text.
    LaunchedEffect(owner) {
        owner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                delay(1_000)
                now = nowMs()
            }
        }
    }
    val snackbarHostState = remember { SnackbarHostState() }
    // Resolved to display text before the effect. A null message shows nothing.
    val refreshText = refreshMessage?.t()
    // Keyed on the message. The same text twice in a row only shows again if the parent clears it
    // in between. `showSnackbar` suspends until the snackbar is dismissed, so the callback runs
    // after display. If the message changes mid-display, the effect restarts and the callback for
    // the old one never runs.
    LaunchedEffect(refreshMessage) {
        val message = refreshText ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message)
        onRefreshMessageShown()
    }

    // Best da sessão = melhor volta real de toda a tabela (todos os pilotos).
    // Linhas com `bestLapSec <= 0` (nunca fizeram volta) ficam fora, senão o mínimo
    // seria 0.0. Quando ninguém ainda tem volta válida devolve null (nada é a best).
    val sessionBest = snapshot?.competitors
        ?.filter { it.bestLapSec > 0 }
        ?.minOfOrNull { it.bestLapSec }

    Scaffold(
        containerColor = pitwallBlack,
        topBar = {
            TopAppBar(
                title = {
                    // Nome da pista quando já existe; senão o título genérico.
                    Text(
                        snapshot?.header?.trackName?.takeIf { it.isNotEmpty() }
                            ?: "aovivo.corrida".t(),
                        fontWeight = FontWeight.Bold,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "aovivo.voltar_inicio".t(),
                            tint = pitwallWhite,
                        )
                    }
                },
                actions = {
                    // REC piscante enquanto os dados chegam; texto por estado quando não.
                    LiveDataBadge(connected, lastSnapshotAt, now)
                    RefreshLiveButton(refreshing, onRefresh)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = pitwallBlack,
                ),
            )
        },
        snackbarHost = {
            SnackbarHost(snackbarHostState)
        },
        // Rodapé: PIT BOARD (verde, ocupa o resto) + STOP (outlined, quadrado).
        bottomBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(pitwallBlack)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Weight 1 gives PIT BOARD all width left after the fixed 48 dp STOP square and
                // the 10 dp gap.
                Button(
                    onClick = onPitBoard,
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = racingGreen,
                        contentColor = pitwallBlack,
                    ),
                ) {
                    Text("PIT BOARD", fontWeight = FontWeight.Black)
                }
                // Zero content padding lets the 10 sp "STOP" fit inside the 48 dp square.
                OutlinedButton(
                    onClick = onStop,
                    modifier = Modifier.size(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = racingRed),
                    contentPadding = PaddingValues(0.dp),
                ) {
                    Text("STOP", fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            RaceProgressHeader(snapshot)
            // Dica só com pilotos na tabela; no vazio não há linhas tocáveis.
            val competitors = snapshot?.competitors
            // Both checks must pass for the hint and the table; otherwise the waiting state below
            // is shown.
            if (snapshot != null && !competitors.isNullOrEmpty()) {
                Text(
                    text = "aovivo.toca_piloto_abre_pit_board".t(),
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = pitwallDimGray,
                    fontSize = 10.sp,
                )
            }
            TableHeader()
            if (snapshot != null && !competitors.isNullOrEmpty()) {
                // Ordem de pista: pilotos com posição válida primeiro, por posição;
                // sem posição (0) no fim.
                val sorted = competitors.sortedWith(
                    compareBy<CompetitorTelemetry> { it.position <= 0 }.thenBy { it.position },
                )
                // Voltas do líder atual (para distinguir voltas de atraso de intervalo em segundos).
                val leaderLaps = sorted.firstOrNull { it.position > 0 }?.completedLaps ?: 0
                LazyColumn(
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    itemsIndexed(
                        sorted,
                        key = { index, c -> "${c.transponder}_${c.carNumber}_$index" },
                    ) { _, c ->
                        val isRival = rivalTransponder != null && c.transponder == rivalTransponder
                        // Mine and rival match on transponder, and a null transponder on either
                        // side never matches.
                        LiveRow(
                            c = c,
                            isMine = myTransponder != null && c.transponder == myTransponder,
                            isRival = isRival,
                            isFav = favoritePilots.any { it.transponder == c.transponder },
                            isBestLap = sessionBest != null && c.bestLapSec == sessionBest,
                            leaderLaps = leaderLaps,
                            onDetails = { onSetRival(if (isRival) null else c.transponder) },
                            onClick = { sheetCompetitor = c },
                            onLongClick = { onFavToggle(c.pilotName, c.transponder) },
                        )
                    }
                }
            } else {
                // Sem manga a correr ou cronometragem ainda não começou: estado de espera
                // em vez de uma área em branco.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = racingGreen)
                        Spacer(Modifier.height(12.dp))
                        Text("aovivo.sem_manga_curso".t(), color = pitwallGray, fontSize = 14.sp)
                        Text(
                            "aovivo.tabela_aparece_quando_cronometragem_come".t(),
                            color = pitwallDimGray,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
        }
    }

    // Pit Board do piloto tocado como bottom-sheet sobre a tabela ao vivo. Fechar volta
    // à tabela; "ABRIR PIT BOARD" abre o ecrã pleno (onOpenCompetitor).
    sheetCompetitor?.let { telemetry ->
        val competitors = snapshot?.competitors ?: emptyList()
        // Voltas do líder atual — referência para o "+XL".
        val leader = competitors.filter { it.position > 0 }.minByOrNull { it.position }
        // Computed from the latest snapshot on each recomposition. The tapped row is looked up
        // again in the same snapshot, falling back to the row captured at tap time if it is gone.
        val leaderLaps = leader?.completedLaps ?: 0
        val current = competitors.firstOrNull {
            it.transponder == telemetry.transponder && it.carNumber == telemetry.carNumber
        } ?: telemetry
        PitBoardForCompetitorSheet(
            competitor = current,
            leaderLaps = leaderLaps,
            onOpenPitBoard = {
                sheetCompetitor = null
                onOpenCompetitor(current)
            },
            onDismiss = { sheetCompetitor = null },
        )
    }
}

/**
 * Bottom-sheet do mini Pit Board: #nº + nome + P + voltas + última + GAP e o botão
 * para abrir o Pit Board pleno (verde, largura total). Fechar volta à tabela ao vivo.
 */
@Composable
private fun PitBoardForCompetitorSheet(
    competitor: CompetitorTelemetry,
    leaderLaps: Int,
    onOpenPitBoard: () -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        containerColor = pitwallCard,
        contentColor = pitwallWhite,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Cabeçalho: badge âmbar #nº + nome do piloto.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(racingAmber)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Falls back to the position when there is no car number. The open button
                    // below always prints the raw `carNumber`.
                    val badge = if (competitor.carNumber > 0) "#${competitor.carNumber}"
                        else "P${competitor.position}"
                    Text(
                        text = badge,
                        color = pitwallBlack,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = competitor.pilotName.uppercase(),
                        color = pitwallWhite,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }

            // Linha de métricas: P · voltas · última · GAP.
            val laps = leaderLaps - competitor.completedLaps
            // Same rule as the table's GAP column, but the lap form carries a "+" here ("+2L"),
            // while the row shows "2L".
            val gap = if (competitor.position > 1) when {
                laps >= 1 -> "+${laps}L"
                else -> competitor.gapToFirstSec?.let { "+%.2f".format(it) } ?: "—"
            } else "—"
            // A position of 0 or less prints "P-" here, while the table row prints the number as
            // is.
            Text(
                text = "P${if (competitor.position > 0) competitor.position else "-"} · " +
                    "${competitor.completedLaps}L · ${fmt(competitor.lastLapSec)} · $gap",
                color = pitwallGray,
                fontSize = 12.sp,
            )

            // Acção primária: abrir o Pit Board pleno (verde, largura total).
            Button(
                onClick = onOpenPitBoard,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = racingGreen,
                    contentColor = pitwallBlack,
                ),
            ) {
                Text(
                    text = "▶ ABRIR PIT BOARD · #${competitor.carNumber}",
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Badge do estado dos dados ao vivo: REC vermelho a piscar com dados frescos, cinzento
 * com a idade do último dado quando parados, cinzento quando desligado e âmbar enquanto
 * aguarda os primeiros dados.
 */
@Composable
internal fun LiveDataBadge(
    connected: ConnectionState,
    lastSnapshotAt: Long?,
    now: Long,
) {
    val signal = liveDataSignal(connected, lastSnapshotAt, now)
    // Piscadela REC (opacidade 0,35 → 1,0).
    val transition = rememberInfiniteTransition(label = "live-data-pulse")
    // A reverse tween of 650 ms gives a full dim–bright cycle of 1.3 s. The alpha is only used in
    // the FRESH state.
    val pulseAlpha by transition.animateFloat(
        initialValue = 0.35f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(tween(650), RepeatMode.Reverse),
        label = "live-data-alpha",
    )
    // Cor e rótulo por estado do sinal.
    val (dotColor, dotLabel) =
        when (signal.status) {
            LiveDataSignalStatus.FRESH ->
                racingRed.copy(alpha = pulseAlpha) to "REC"
            LiveDataSignalStatus.STALE ->
                pitwallDimGray to "aovivo.actualizado_ha".t(signal.ageSeconds ?: 0L)
            LiveDataSignalStatus.DISCONNECTED -> pitwallDimGray to "aovivo.desligado".t()
            LiveDataSignalStatus.WAITING -> racingAmber to "aovivo.a_aguardar_dados".t()
        }
    Row(
        // Chip escuro para o ponto+texto se lerem em tema claro e escuro.
        modifier =
            Modifier
                .padding(end = 4.dp)
                .background(pitwallCardElevated, RoundedCornerShape(12.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier =
                Modifier
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(dotColor),
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = dotLabel,
            color = dotColor,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
        )
    }
}


/**
 * Botão "Atualizar" na top bar da tabela ao vivo. Enquanto o pedido está em curso o
 * ícone é substituído por um indicador circular verde e o botão fica desativado.
 */
@Composable
internal fun RefreshLiveButton(
    refreshing: Boolean,
    onRefresh: () -> Unit,
) {
    // Disabling while refreshing stops a second request from starting before the first ends.
    IconButton(onClick = onRefresh, modifier = Modifier.padding(end = 8.dp), enabled = !refreshing) {
        if (refreshing) {
            // Indicador circular (~18 dp) verde, no mesmo sítio do ícone.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = racingGreen,
                strokeWidth = 2.dp,
                strokeCap = StrokeCap.Round,
            )
        } else {
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = "aovivo.forcar_actualizacao".t(),
                tint = pitwallWhite,
            )
        }
    }
}

/**
 * Header: tempo restante + estado da manga + barra de progresso da manga.
 */
@Composable
private fun RaceProgressHeader(snapshot: RaceSnapshot?) {
    val header = snapshot?.header
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom,
        ) {
            Column(horizontalAlignment = Alignment.Start) {
                Label("aovivo.tempo_restante".t())
                Text(
                    text = header?.remaining?.takeIf { it.isNotBlank() } ?: "--:--",
                    color = pitwallWhite,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Black,
                    fontFamily = FontFamily.Monospace,
                )
            }
            Spacer(Modifier.weight(1f))
            Column(horizontalAlignment = Alignment.End) {
                Label("aovivo.estado".t())
                // Anything other than an explicit true, including a missing header, counts as
                // stopped.
                val running = header?.isRunning == true
                Text(
                    text = if (running) "EM CURSO · ${header?.percentage ?: 0}%" else "PARADA",
                    color = if (running) statusInProgress else pitwallDimGray,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        LinearProgressIndicator(
            progress = { ((header?.percentage ?: 0) / 100f).coerceIn(0f, 1f) },
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp)),
            color = racingGreen,
            trackColor = pitwallDivider,
        )
    }
}

@Composable
private fun Label(text: String) {
    Text(
        text = text.uppercase(),
        color = pitwallGray,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.2.sp,
    )
}

/** Cabeçalho da tabela, com as mesmas larguras de coluna das linhas. */
@Composable
private fun TableHeader() {
    // Uses the same 6 dp spacing and column widths as `LiveRow`, so the headers sit over their
    // columns.
    Row(
        modifier = Modifier.padding(horizontal = 26.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each fixed width here must match the one used for the same column in `LiveRow`.
        Hdr("P", COL_P)
        Hdr("±", COL_DELTA)
        Hdr("Nº", COL_NUM)
        Hdr("PILOTO", Modifier.weight(1f))
        Hdr("L", COL_LAPS, TextAlign.End)
        // Last, best and gap all share `COL_TIME`.
        Hdr("pitboard.ultima".t(), COL_TIME, TextAlign.End)
        Hdr("BEST", COL_TIME, TextAlign.End)
        Hdr("GAP", COL_TIME, TextAlign.End)
        // Empty slot of the trend column's width, so the header columns line up with the rows'
        // trend box.
        Spacer(Modifier.width(COL_TREND))
    }
}

@Composable
private fun Hdr(text: String, width: Dp, textAlign: TextAlign = TextAlign.Start) {
    // Width overload for fixed columns; the `Modifier` overload serves the weighted name column.
    Hdr(text, Modifier.width(width), textAlign)
}

@Composable
private fun Hdr(text: String, modifier: Modifier, textAlign: TextAlign = TextAlign.Start) {
    Text(
        text = text,
        modifier = modifier,
        color = pitwallDimGray,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
        textAlign = textAlign,
    )
}

/**
 * Linha da tabela ao vivo (42 dp). Colunas mono de largura fixa, a coluna do NOME a
 * ocupar o resto, barra lateral verde (meu) / âmbar (rival, favorito) / vermelha
 * (MISSED/LOST), best-lap roxo vs verde e barra de progresso da volta atrás.
 */
@Composable
internal fun LiveRow(
    c: CompetitorTelemetry,
    isMine: Boolean,
    isRival: Boolean,
    isFav: Boolean = false,
    isBestLap: Boolean,
    leaderLaps: Int,
    onDetails: () -> Unit = {},
    onClick: () -> Unit = {},
    onLongClick: () -> Unit,
) {
    // MISSED and LOST are treated alike: red side bar and red last-lap time.
    val missed = c.state == LineState.MISSED || c.state == LineState.LOST
    // Fundo próprio para meu/rival/favorito, em tons distintos no tema escuro e no claro.
    val dark = PitwallColors.current.isDark
    // Background priority is mine, then rival, then favourite; only one tint applies.
    val rowBg = when {
        isMine -> if (dark) Color(0xFF0A2A18) else Color(0xFFDDF5E6)
        isRival -> if (dark) Color(0xFF2A1A05) else Color(0xFFFFF1D6)
        isFav -> if (dark) Color(0xFF221E10) else Color(0xFFFFFBEA)
        else -> pitwallCard
    }
    // Missed state outranks mine, rival and favourite, so a missed line on my own row still shows
    // red.
    val bar = when {
        missed -> racingRed
        isMine -> racingGreen
        isRival -> racingAmber
        isFav -> racingAmber
        else -> Color.Transparent
    }
    val gapText =
        when {
            // Laps behind the leader take priority over seconds. With the leader on 12 laps and
            // this row on 10, it shows "2L". At 0 laps behind, it falls back to `gapToFirstSec`,
            // e.g. 3.456 → "+3.46", or a dash when that is null. Position 1 and rows without a
            // position (0 or less) always show a dash.
            c.position > 1 ->
                (leaderLaps - c.completedLaps).let {
                    when {
                        it >= 1 -> "${leaderLaps - c.completedLaps}L"
                        else -> c.gapToFirstSec?.let { s -> "+%.2f".format(s) } ?: "—"
                    }
                }
            else -> "—"
        }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(rowBg)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick, onDoubleClick = onDetails)
            .height(42.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Barra de progresso da volta atrás (1–100 %).
        if (c.progress in 1..100) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(c.progress / 100f)
                    .fillMaxHeight()
                    .background(racingGreen.copy(alpha = if (isMine) 0.16f else 0.07f)),
            )
        }
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 3 dp side bar, transparent when no state applies, so the text keeps the same
            // indent on every row.
            Box(modifier = Modifier.width(3.dp).fillMaxHeight().background(bar))
            Row(
                modifier = Modifier.padding(horizontal = 8.dp).weight(1f),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The position is printed raw, so rows without a position show "0".
                Mono(c.position.toString(), COL_P, pitwallWhite, 14.sp, FontWeight.Bold)
                // Posições ganhas/perdidas → ▲n/▼n/vazio.
                val dnumd = when {
                    c.positionImprovement > 0 -> "▲${c.positionImprovement}"
                    c.positionImprovement < 0 -> "▼${-c.positionImprovement}"
                    else -> ""
                }
                Mono(
                    dnumd,
                    COL_DELTA,
                    when {
                        c.positionImprovement > 0 -> racingGreen
                        else -> racingRed
                    },
                    9.sp,
                )
                Mono("${c.carNumber}", COL_NUM, racingAmber, 11.sp)
                // The name takes the width the fixed columns leave and ends with an ellipsis when
                // too long.
                Text(
                    // O favorito ganha o glifo mesmo quando também é rival.
                    text =
                        (if (isFav) "★ " else if (isRival) "◎ " else "") +
                            c.pilotName,
                    modifier = Modifier.weight(1f),
                    color = if (isRival || isFav) racingAmber else pitwallWhite,
                    fontSize = 13.sp,
                    fontWeight = if (isMine || isFav) FontWeight.Bold else FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Mono("${c.completedLaps}", COL_LAPS, pitwallGray, 11.sp, textAlign = TextAlign.End)
                Mono(
                    fmt(c.lastLapSec),
                    COL_TIME,
                    if (missed) racingRed else pitwallWhite,
                    11.sp,
                    textAlign = TextAlign.End,
                )
                Mono(
                    fmt(c.bestLapSec),
                    COL_TIME,
                    if (isBestLap) racingPurple else racingGreen,
                    11.sp,
                    textAlign = TextAlign.End,
                )
                Mono(gapText, COL_TIME, pitwallGray, 11.sp, textAlign = TextAlign.End)
            }
            // Tendência da última volta: ▲ verde = mais rápida, ▼ vermelho = mais lenta,
            // traço neutro = igual ou sem referência.
            Box(modifier = Modifier.width(COL_TREND), contentAlignment = Alignment.Center) {
                when {
                    // Only the sign of `trendRaw` matters; zero draws the neutral dash.
                    c.trendRaw > 0 -> Icon(
                        imageVector = Icons.Default.KeyboardArrowUp,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = racingGreen,
                    )
                    c.trendRaw < 0 -> Icon(
                        imageVector = Icons.Default.KeyboardArrowDown,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = racingRed,
                    )
                    else -> Box(
                        modifier = Modifier
                            .width(12.dp)
                            .height(2.dp)
                            .background(pitwallDimGray),
                    )
                }
            }
        }
    }
}

@Composable
private fun Mono(
    text: String,
    width: Dp,
    color: Color,
    fontSize: TextUnit,
    weight: FontWeight = FontWeight.Medium,
    textAlign: TextAlign = TextAlign.Start,
) {
    // Fixed width and a single line mean text longer than the column is cut, not wrapped.
    Text(
        text = text,
        modifier = Modifier.width(width),
        color = color,
        fontSize = fontSize,
        fontWeight = weight,
        fontFamily = FontFamily.Monospace,
        textAlign = textAlign,
        maxLines = 1,
    )
}

/**
 * Zero or negative times (no lap yet) show a dash; otherwise two decimals, e.g. 63.456 → "63.46".
 * `String.format` uses the device's default locale, so the decimal separator can be a comma.
 */
private fun fmt(sec: Double): String = if (sec <= 0.0) "—" else "%.2f".format(sec)
