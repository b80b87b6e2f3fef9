/*
 * Shows one run's results in a scaffold with copy and share actions and two tabs: a standings list
 * and a lap-by-lap time grid. RunResultScreen collects the view model's uiState and favoritePilots
 * flows. Loading and Error show a spinner or a message, while Success passes state.matrix to
 * StandingsTab or LapsTab according to the selected tab index. StandingsTab works out the fastest
 * best lap and the winner, and diferencaPara and StandingRow build each row's gap and layout from
 * them. Favorite toggles go back to the view model by driver name, and formatTime and formatLap
 * turn seconds into display text.
 */
package com.elbevo.coach.presentation.results

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.data.remote.LapMatrix
import com.elbevo.coach.data.remote.RunResult
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.pitwallBlack
import com.elbevo.coach.presentation.theme.pitwallWhite
import com.elbevo.coach.presentation.theme.pitwallGray
import com.elbevo.coach.presentation.theme.pitwallDimGray
import com.elbevo.coach.presentation.theme.pitwallSurface
import com.elbevo.coach.presentation.theme.pitwallCard
import com.elbevo.coach.presentation.theme.pitwallDivider
import com.elbevo.coach.presentation.theme.racingGreen
import com.elbevo.coach.presentation.theme.racingRed
import com.elbevo.coach.presentation.theme.racingAmber
import com.elbevo.coach.presentation.theme.racingPurple
import com.elbevo.coach.presentation.theme.positionGold
import com.elbevo.coach.presentation.theme.positionSilver
import com.elbevo.coach.presentation.theme.positionBronze
import java.util.Locale

/**
 * Tela de resultados detalhados de uma corrida: classificação e volta a volta.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RunResultScreen(
    title: String,
    viewModel: RunResultViewModel,
    onBack: () -> Unit,
) {
    // The when below switches between the three states each time this flow emits, so the whole
    // body follows the view model's current state.
    val uiState by viewModel.uiState.collectAsState()
    // Read here so that isFav sees the latest favorites list on every recomposition; a toggle
    // causes a new emission and the stars redraw.
    val favoritePilots by viewModel.favoritePilots.collectAsState()
    val context = LocalContext.current
    /* 0 = Classificação, 1 = Volta a volta */
    val selectedTab = remember { mutableIntStateOf(0) }
    // This is a delegated read of the index for the when below. The selectedTab state object
    // itself is handed to TabIndicator and TabRowContent, so they all share one tab state.
    val tab by selectedTab

    // Piloto favorito: comparação pelo nome, sem diferenciar maiúsculas
    fun isFav(name: String): Boolean {
        // Only the driver name is trimmed; favorite names are compared as stored. A blank on
        // either side never matches, so " Ana " matches a favorite "ana" but an empty name matches
        // nothing.
        val n = name.trim()
        return favoritePilots.any {
            n.isNotBlank() && it.name.isNotBlank() && it.name.equals(n, ignoreCase = true)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { RunResultTitle(title) },
                navigationIcon = { RunResultBackButton(onBack) },
                actions = {
                    val copiedMessage = t("comum.copiado")
                    val shareTitle = t("comum.partilhar")
                    IconButton(onClick = {
                        val text = viewModel.buildSummaryForClipboard()
                        val clip = ClipData.newPlainText("resultado", text)
                        context.getSystemService(ClipboardManager::class.java)
                            ?.setPrimaryClip(clip)
                        Toast.makeText(context, copiedMessage, Toast.LENGTH_SHORT).show()
                    }) {
                        // The click handler builds the summary at tap time, so it reflects the
                        // current state. If the ClipboardManager lookup returns null, nothing is
                        // copied, but the toast is still shown.
                        Icon(Icons.Filled.ContentCopy, contentDescription = t("comum.copiar"), tint = pitwallGray)
                    }
                    IconButton(onClick = {
                        val text = viewModel.buildSummaryForClipboard()
                        val send = Intent(Intent.ACTION_SEND).apply {
                            // This sends the same summary as the copy action, as plain text.
                            // Wrapping it in createChooser titled with shareTitle makes the user
                            // pick the target app each time.
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, text)
                        }
                        context.startActivity(
                            Intent.createChooser(send, shareTitle)
                        )
                    }) {
                        // shareTitle and copiedMessage are resolved during composition and
                        // captured by the click handlers.
                        Icon(Icons.Filled.Share, contentDescription = shareTitle, tint = racingGreen)
                    }
                    RunResultActions(viewModel, context)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = pitwallBlack,
                    titleContentColor = pitwallWhite,
                    navigationIconContentColor = pitwallGray,
                )
            )
        },
        containerColor = pitwallBlack
    ) { padding ->
        when (val state = uiState) {
            is RunResultUiState.Loading -> {
                // While loading, only a centered spinner is drawn, inset by the scaffold padding.
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = racingGreen)
                }
            }
            is RunResultUiState.Error -> {
                // The error text comes from the state unchanged.
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    Text(state.message, color = racingRed)
                }
            }
            is RunResultUiState.Success -> {
                // The order of the titles must match the indexes 0 and 1 that the when below uses
                // for each tab.
                val titles = listOf(t("resultados.tab_classificacao"), t("resultados.tab_voltas"))
                Column(Modifier.fillMaxSize().padding(padding).background(pitwallBlack)) {
                    TabRow(
                        selectedTabIndex = tab,
                        containerColor = pitwallSurface,
                        contentColor = racingGreen,
                        indicator = { positions -> TabIndicator(positions, selectedTab) },
                        divider = ComposableSingletons.RunResultScreenLambdas.lambda_4
                    ) {
                        TabRowContent(titles, selectedTab)
                    }
                    // Any index other than 0 or 1 draws the tab row with no content under it.
                    when (tab) {
                        // isFav is passed as a function reference, so each row is checked against
                        // the current favorites. A toggle sends the driver name to the view model.
                        0 -> StandingsTab(
                            matrix = state.matrix,
                            isFavorite = ::isFav,
                            onToggleFavorite = { viewModel.togglePilotFavorite(it) }
                        )
                        1 -> LapsTab(state.matrix)
                    }
                }
            }
        }
    }
}

// ────────────────────────────────────────────────────────────────────
// Aba: Classificação
// ────────────────────────────────────────────────────────────────────

@Composable
private fun StandingsTab(
    matrix: LapMatrix,
    isFavorite: (String) -> Boolean = { false },
    onToggleFavorite: (String) -> Unit = {},
) {
    // With no results at all, a centered message replaces the list, and no winner or best lap is
    // computed.
    if (matrix.results.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(t("resultados.sem_resultados_disponiveis"), color = pitwallDimGray)
        }
        return
    }
    // This is the fastest positive best lap across all results; for example, bests of 71.2, 0.0
    // and 70.9 give 70.9. When none is positive it falls back to 0.0, and StandingRow then
    // highlights no row.
    val bestOverall = matrix.results
        .filter { it.bestSec > 0.0 }
        .minByOrNull { it.bestSec }
        ?.bestSec ?: 0.0
    // Posições não informadas (<= 0) ficam por último na escolha do vencedor
    val winner = matrix.results.minByOrNull { if (it.position > 0) it.position else Int.MAX_VALUE }

    // For the winner above, if every position is 0 or less, all positions map to Int.MAX_VALUE and
    // minByOrNull returns the first result in list order.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp)
    ) {
        // All standings rows sit inside one card in one item, so they are composed together
        // rather than one by one. The results are not empty here, so a winner exists.
        item {
            // The elvis return leaves the item empty if no winner was found. Otherwise
            // StandingsCard gets the full matrix together with the derived best lap and winner.
            StandingsCard(matrix, bestOverall, winner ?: return@item, isFavorite, onToggleFavorite)
        }
    }
}

/** Diferença do piloto para o vencedor: voltas a menos ou tempo total a mais. */
internal fun diferencaPara(vencedor: RunResult?, piloto: RunResult): String {
    // No gap is shown when there is no winner, for the winner itself (checked by identity), or
    // when either side has zero or negative laps.
    if (vencedor == null || piloto === vencedor || piloto.laps <= 0 || vencedor.laps <= 0) return ""
    // A positive difference means the driver completed fewer laps than the winner. That case takes
    // priority over the time comparison.
    val diffVoltas = vencedor.laps - piloto.laps
    return when {
        // For example, a winner on 20 laps and a driver on 18 give "+2 v".
        diffVoltas > 0 -> "+$diffVoltas v"
        // This branch also covers a driver with more laps than the winner. Totals of 1200.5 for
        // the winner and 1203.25 for the driver give "+2.750", and a driver at or under the
        // winner's total gets "".
        piloto.totalSec > vencedor.totalSec ->
            String.format(Locale.US, "+%.3f", piloto.totalSec - vencedor.totalSec)
        else -> ""
    }
}

// ────────────────────────────────────────────────────────────────────
// Aba: Voltas (matriz de voltas)
// ────────────────────────────────────────────────────────────────────

@Composable
private fun LapsTab(matrix: LapMatrix) {
    // With no lap data, a message replaces the grid, so maxLaps and the best laps are never
    // computed from an empty map.
    if (matrix.lapsByDriver.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(t("resultados.sem_dados_voltas"), color = pitwallDimGray)
        }
        return
    }
    // The columns follow the map's key iteration order. maxLaps is the longest lap list, so
    // drivers with fewer laps get trailing placeholder cells.
    val drivers = matrix.lapsByDriver.keys.toList()
    val maxLaps = matrix.lapsByDriver.values.maxOfOrNull { it.size } ?: 0
    // Melhor volta válida de cada piloto (Double.MAX_VALUE quando não há)
    val bestByDriver = matrix.lapsByDriver.mapValues { (_, laps) ->
        laps.filter { it > 0.0 }.minOrNull() ?: Double.MAX_VALUE
    }
    // This is the fastest valid lap of any driver. It stays Double.MAX_VALUE when no positive lap
    // exists, in which case every cell is null or non-positive and shows as dim.
    val bestOverall = bestByDriver.values.filter { it < Double.MAX_VALUE }.minOrNull() ?: Double.MAX_VALUE
    // The one horizontal state is used by both the header row and the body row, so driver names
    // stay above their lap columns while scrolling.
    val hScroll = rememberScrollState()
    val vScroll = rememberScrollState()

    Column(Modifier.fillMaxSize()) {
        // Cabeçalho e corpo compartilham a mesma rolagem horizontal
        Row(Modifier.fillMaxWidth().background(pitwallSurface)) {
            // The lap-number header cell sits outside the horizontal scroll, so it stays fixed
            // like the lap-number column below it.
            Box(Modifier.width(LARGURA_VOLTA).height(40.dp), contentAlignment = Alignment.Center) {
                Text("V", color = pitwallDimGray, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            // The header cells use the same LARGURA_PILOTO width as the body columns; a different
            // width would shift the names off their columns.
            Row(Modifier.horizontalScroll(hScroll)) {
                drivers.forEach { driver ->
                    Box(
                        Modifier.width(LARGURA_PILOTO).height(40.dp).padding(horizontal = 3.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = driver,
                            color = pitwallWhite,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            lineHeight = 12.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                    }
                }
            }
        }
        HorizontalDivider(color = pitwallDivider)
        // Only the body scrolls vertically. The header stays in place, and the lap numbers scroll
        // together with the times because they share this row.
        Row(Modifier.fillMaxSize().verticalScroll(vScroll)) {
            Column(Modifier.background(pitwallSurface)) {
                // Each lap number takes the same ALTURA_CELULA height as the time cells, so row n
                // lines up with each driver's lap n.
                for (lap in 1..maxLaps) {
                    Box(Modifier.width(LARGURA_VOLTA).height(ALTURA_CELULA), contentAlignment = Alignment.Center) {
                        Text(
                            lap.toString(),
                            color = pitwallDimGray,
                            fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            }
            Row(Modifier.horizontalScroll(hScroll)) {
                drivers.forEach { driver ->
                    val laps = matrix.lapsByDriver[driver] ?: emptyList()
                    // A driver without a valid lap gets Double.MAX_VALUE here, matching the
                    // sentinel used in bestByDriver.
                    val personalBest = bestByDriver[driver] ?: Double.MAX_VALUE
                    Column {
                        for (lap in 1..maxLaps) {
                            // Laps are numbered from 1, but the list is indexed from 0. A lap past
                            // the end of this driver's list gives null.
                            val time = laps.getOrNull(lap - 1)
                            // Roxo: melhor volta geral; verde: melhor volta do piloto
                            val color = when {
                                // The branches are checked in order. With an overall best of 62.1
                                // and a personal best of 63.0, a 62.1 lap is purple, a 63.0 lap
                                // green, a 64.2 lap gray, and a null or 0.0 lap dim.
                                time == null || time <= 0.0 -> pitwallDimGray
                                time <= bestOverall -> racingPurple
                                time <= personalBest -> racingGreen
                                else -> pitwallGray
                            }
                            // Even lap numbers get a faint card-colored band, striping the rows
                            // across every driver column.
                            Box(
                                Modifier
                                    .width(LARGURA_PILOTO)
                                    .height(ALTURA_CELULA)
                                    .background(
                                        if (lap % 2 == 0) pitwallCard.copy(alpha = 0.35f) else Color.Transparent
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                // Laps that are missing or not positive show a dot instead of a
                                // time. A bold weight marks times at or under the driver's
                                // personal best.
                                Text(
                                    text = if (time != null && time > 0.0) formatLap(time) else "·",
                                    color = color,
                                    fontSize = 12.sp,
                                    fontWeight = if (time != null && time <= personalBest) FontWeight.Bold else FontWeight.Normal,
                                    fontFamily = FontFamily.Monospace
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// ────────────────────────────────────────────────────────────────────
// Linha da classificação: posição + nome (melhor volta, nota) + tempo
// total + [favorito].
// ────────────────────────────────────────────────────────────────────

@Composable
internal fun StandingRow(
    result: RunResult,
    bestOverall: Double,
    gap: String,
    isFavorite: Boolean = false,
    onToggleFavorite: () -> Unit = {},
) {
    // Positions 1 to 3 get podium colors, and every other value, including 0 or negative, is gray.
    // The same color is used at low alpha for the circle behind the number.
    val posColor = when (result.position) {
        1 -> positionGold
        2 -> positionSilver
        3 -> positionBronze
        else -> pitwallGray
    }
    // A row is purple only if its positive best lap ties or beats the overall best. An overall
    // best of 0.0 therefore marks no row, while ties mark every tied row.
    val isBest = result.bestSec > 0.0 && result.bestSec <= bestOverall
    // After trimming, a blank note or a single "-" hides the note text.
    val note = result.note.trim().takeIf { it.isNotBlank() && it != "-" }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .padding(start = 14.dp, top = 6.dp, end = 2.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(32.dp).background(posColor.copy(alpha = 0.16f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // An unset position (0 or less) shows a dash instead of the number.
            Text(
                text = if (result.position > 0) result.position.toString() else "–",
                color = posColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Black,
                fontFamily = FontFamily.Monospace
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                result.driver,
                color = pitwallWhite,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "melhor " + formatLap(result.bestSec),
                    color = if (isBest) racingPurple else pitwallGray,
                    fontSize = 11.sp,
                    fontWeight = if (isBest) FontWeight.Bold else FontWeight.Normal,
                    fontFamily = FontFamily.Monospace
                )
                if (note != null) {
                    Text(
                        note,
                        color = racingAmber,
                        fontSize = 11.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(
                formatTime(result.totalSec),
                color = racingGreen,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
            // The lap count and the gap are joined by two spaces, and a blank gap is dropped. For
            // example, 18 laps with gap "+2 v" give "18 v  +2 v", and the winner shows just "20
            // v".
            Text(
                listOf("${result.laps} v", gap).filter { it.isNotBlank() }.joinToString("  "),
                color = pitwallGray,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace
            )
        }
        // The star reflects isFavorite as given by the caller. The click only calls
        // onToggleFavorite, so the new look appears once the caller passes a new value.
        IconButton(onClick = onToggleFavorite, modifier = Modifier.size(40.dp)) {
            Icon(
                imageVector = if (isFavorite) Icons.Filled.Star else Icons.Outlined.StarBorder,
                contentDescription = t("detalhe.favorito"),
                modifier = Modifier.size(22.dp),
                tint = if (isFavorite) racingAmber else pitwallDimGray
            )
        }
    }
}

/**
 * These sizes are shared by the header and body cells of the lap grid; the lap and driver columns
 * line up only while both use the same values.
 */
private val LARGURA_VOLTA = 40.dp
private val LARGURA_PILOTO = 78.dp
private val ALTURA_CELULA = 30.dp

// ────────────────────────────────────────────────────────────────────
// Utilitários de formatação
// ────────────────────────────────────────────────────────────────────

private fun formatTime(seconds: Double): String {
    // A zero or negative total shows as a placeholder instead of a time.
    if (seconds <= 0.0) return "--:--"
    // Rounding to hundredths happens before splitting into minutes. For example, 125.456 becomes
    // 125.46, giving 2 minutes and 5.46 seconds, and 59.996 becomes 60.0, giving "1:00.00" rather
    // than "60.00".
    val r = Math.round(seconds * 100) / 100.0
    val min = (r / 60).toInt()
    val sec = r % 60
    // %05.2f pads the seconds to two integer digits, so 2 minutes 5.46 seconds prints "2:05.46".
    // Totals under a minute print seconds only, such as "45.30".
    return if (min > 0) {
        String.format(Locale.US, "%d:%05.2f", min, sec)
    } else {
        String.format(Locale.US, "%.2f", sec)
    }
}

private fun formatLap(seconds: Double): String {
    // A zero or negative lap shows "--". Other values print with three decimals in the US locale,
    // so 83.4567 becomes "83.457".
    if (seconds <= 0.0) return "--"
    return String.format(Locale.US, "%.3f", seconds)
}

/** Abre Intent.ACTION_VIEW para o link dado. */
internal fun String.openUrl(context: Context) {
    // The receiver string is parsed as a URI and opened with ACTION_VIEW, starting an activity
    // from the given context.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(this)))
}
