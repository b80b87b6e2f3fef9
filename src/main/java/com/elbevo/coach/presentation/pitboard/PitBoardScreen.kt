/*
 * Draws the pit board for one followed driver from a CoachAnalysis, in four layouts chosen by
 * PitBoardMode. LIST hands the body to PitBoardStandings. The other modes stack position, lap
 * number and last lap time, and MEDIUM and FULL add a TotalRow, PitGapCard cards and, in FULL, a
 * RivalRow. The screen keeps no mode of its own: the bottom bar, the horizontal swipe and the
 * standings all report a new mode through onModeChange, and the caller passes it back in as mode.
 * A grid countdown replaces the clock and position block, and a close car behind makes a red
 * border pulse. Decimals are formatted with the pt-PT locale, so they use a comma.
 */
package com.elbevo.coach.presentation.pitboard

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.CropPortrait
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.data.local.FavoritePilotEntity
import com.elbevo.coach.data.repository.ConnectionState
import com.elbevo.coach.domain.model.CoachAnalysis
import com.elbevo.coach.domain.model.CompetitorTelemetry
import com.elbevo.coach.domain.model.LineState
import com.elbevo.coach.domain.model.RaceSnapshot
import com.elbevo.coach.domain.model.Trend
import com.elbevo.coach.engine.FollowMode
import com.elbevo.coach.engine.parseSessionLabel
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.pitwallBlack
import com.elbevo.coach.presentation.theme.pitwallCard
import com.elbevo.coach.presentation.theme.pitwallDimGray
import com.elbevo.coach.presentation.theme.pitwallGray
import com.elbevo.coach.presentation.theme.pitwallWhite
import com.elbevo.coach.presentation.theme.racingAmber
import com.elbevo.coach.presentation.theme.racingGreen
import com.elbevo.coach.presentation.theme.racingPurple
import com.elbevo.coach.presentation.theme.racingRed
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.delay

/**
 * Ecrã da box (pit board): uma só vista que se ajusta à altura disponível —
 * os blocos opcionais usam [Modifier.weight] e os textos cortam com reticências.
 */
@Composable
fun PitBoardScreen(
    pilotName: String,
    remainingTime: String,
    analysis: CoachAnalysis?,
    connected: ConnectionState,
    mode: PitBoardMode,
    onModeChange: (PitBoardMode) -> Unit,
    onShowHistory: () -> Unit,
    onCancel: () -> Unit = {},
    onConfirm: () -> Unit = {},
    onRefresh: () -> Unit = {},
    pitDetail: String = "",
    pitStatus: String = "",
    snapshot: RaceSnapshot? = null,
    selectedTransponder: String? = null,
    follow: FollowUi = FollowUi(),
    onFollowEnabled: (Boolean) -> Unit = {},
    onFollowMode: (FollowMode) -> Unit = {},
    onFollowToggle: (CompetitorTelemetry) -> Unit = {},
    onPickMe: (CompetitorTelemetry) -> Unit = {},
    onBrowse: () -> Unit = {},
    onOpenAlerts: () -> Unit = {},
    favoritePilots: List<FavoritePilotEntity> = emptyList(),
    modifier: Modifier = Modifier,
) {
    // Locale passed to every decimal format on this screen; with it 61.5 formatted as "%.2f" reads
    // "61,50".
    val hint = Locale("pt", "PT")
    // True only before the start: an analysis that is not running and has a countdown that is
    // neither blank nor "0:00". For example, countdown "0:12" with isRunning false gives waiting,
    // while "0:00" falls back to the normal clock.
    val waiting = analysis != null && !analysis.isRunning &&
        analysis.countdown.isNotBlank() && analysis.countdown != "0:00"

    // Lap-time colour by priority: session best over personal best over a MISSED or LOST line.
    // Everything else, including a null analysis, is amber. A lap that is both session and
    // personal best shows purple.
    val timingColor = when {
        analysis?.isSessionBest == true -> racingPurple
        analysis?.isPersonalBest == true -> racingGreen
        analysis?.state == LineState.MISSED -> racingRed
        analysis?.state == LineState.LOST -> racingRed
        else -> racingAmber
    }

    // Copied to a local so the null check below can smart-cast it for the comparison.
    val backGap = analysis?.backGapSec
    // Spotter warning: the car behind is under half a second away on the same lap (backLapsDiff
    // 0), while running and from lap 1 on. A gap of 0.4 s on lap 3 triggers it; the same gap with
    // the back car a lap apart does not.
    val spotting = analysis != null && backGap != null &&
        backGap < 0.5 && analysis.isRunning &&
        analysis.lapNumber >= 1 && analysis.backLapsDiff == 0
    // While spotting, the border alpha swings between 0.25 and 1 in 350 ms steps, reversing each
    // time. Otherwise it is 0 and the border modifier is not added at all.
    val spotterAlpha = if (spotting) {
        val inf = rememberInfiniteTransition(label = t("pitboard.spotter"))
        inf.animateFloat(
            initialValue = 0.25f, targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(350), RepeatMode.Reverse),
            label = t("pitboard.spotteralpha"),
        ).value
    } else 0f

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(pitwallBlack)
            .then(
                if (spotting)
                    Modifier.border(6.dp, racingRed.copy(alpha = spotterAlpha))
                else Modifier,
            )
            // Deslizar horizontalmente alterna entre os modos.
            .pointerInput(mode) {
                // Sums the horizontal drag in pixels and is reset at every drag start.
                // pointerInput is keyed on mode so the handler restarts with the current mode
                // instead of keeping the first one it captured.
                var total = 0f
                detectHorizontalDragGestures(
                    onDragStart = { total = 0f },
                    onHorizontalDrag = { _, d -> total += d },
                    onDragEnd = {
                        when {
                            // A swipe left beyond 80 px goes to next(), and a swipe right beyond
                            // 80 px goes to the previous entry with wrap-around. Adding all.size
                            // before the modulo keeps the index non-negative: from ordinal 0 with
                            // the four modes the bottom bar lists, (0 + 4 - 1) % 4 = 3, the last
                            // one. Drags of 80 px or less change nothing.
                            total < -80f -> onModeChange(mode.next())
                            total > 80f -> {
                                val all = PitBoardMode.entries
                                onModeChange(all[(mode.ordinal + all.size - 1) % all.size])
                            }
                        }
                    },
                )
            }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Barra superior: ligação · piloto · tempo restante · ações.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives this area the width left over, so the clock and the buttons keep
            // their natural size. The tap target covers both the dot and the name.
            Row(
                // Nome do piloto à direita do ponto; toque na área abre o histórico.
                modifier = Modifier.weight(1f).clickable(onClick = onShowHistory),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Connection dot: green when connected, amber while connecting, red for any other
                // state.
                Text(
                    text = "●",
                    color = when (connected) {
                        ConnectionState.CONNECTED -> racingGreen
                        ConnectionState.CONNECTING -> racingAmber
                        else -> racingRed
                    },
                    fontSize = 16.sp,
                )
                Spacer(Modifier.width(8.dp))
                // Shows the trimmed pilotName in upper case unless it is blank or the "—"
                // placeholder. In those cases the upper-cased pitStatus is shown instead, which
                // may itself be empty.
                val nome = pilotName.trim().takeIf { it.isNotBlank() && it != "—" }?.uppercase()
                    ?: pitStatus.trim().uppercase()
                Text(
                    text = nome,
                    color = pitwallGray,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // On the grid the top bar shows the countdown under a label in place of remainingTime.
            // The !! below cannot fail because waiting requires a non-null analysis.
            if (waiting) {
                // Countdown da grelha: substitui o cronómetro.
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        text = t("pitboard.arranque"),
                        color = racingAmber,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.2.sp,
                    )
                    Text(
                        text = analysis!!.countdown,
                        color = racingAmber,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            } else {
                Text(
                    text = remainingTime,
                    color = racingAmber,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Black,
                    fontFamily = FontFamily.Monospace,
                )
            }
            // Green button sends onConfirm and red button sends onCancel; only the colour tells
            // them apart.
            IconButton(
                onClick = onConfirm,
                colors = IconButtonDefaults.iconButtonColors(contentColor = racingGreen),
            ) { Icon(Icons.Filled.Settings, null) }
            IconButton(
                onClick = onCancel,
                colors = IconButtonDefaults.iconButtonColors(contentColor = racingRed),
            ) { Icon(Icons.Filled.Settings, null) }
        }

        // Tipo de sessão em âmbar — confirma qual a corrida.
        val shownLabel = remember(pitDetail) { parseSessionLabel(pitDetail).display }
        // The parsed label is remembered per pitDetail, so parseSessionLabel runs again only when
        // pitDetail changes. A blank display hides the line entirely.
        if (shownLabel.isNotBlank()) {
            Text(
                text = shownLabel.uppercase(),
                modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                color = racingAmber,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

        // Faixas de estado (passagem perdida / sem sinal / última volta / bandeirada).
        StateBanner(analysis)

        // In LIST the standings take all remaining height through weight(1f). The hint is hidden
        // whenever a car is selected.
        if (mode == PitBoardMode.LIST) {
            PitBoardStandings(
                snapshot = snapshot,
                selectedTransponder = selectedTransponder,
                follow = follow,
                onFollowEnabled = onFollowEnabled,
                onFollowMode = onFollowMode,
                onFollowToggle = onFollowToggle,
                onPickMe = onPickMe,
                onBrowse = onBrowse,
                onOpenAlerts = onOpenAlerts,
                hideHint = selectedTransponder != null,
                favoritePilots = favoritePilots,
                onModeChange = onModeChange,
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
        } else {
            // In the other modes this weighted spacer and the one after the lap time split the
            // free height equally, centring the position block vertically.
            Spacer(Modifier.weight(1f))

            // Posição — tamanho de letra consoante o modo.
            val posSize = when (mode) {
                // Position font size per mode: 170 sp in COMPACT, 130 in MEDIUM, and 104
                // otherwise, which means FULL.
                PitBoardMode.COMPACT -> 170; PitBoardMode.MEDIUM -> 130; else -> 104
            }
            // On the grid the position block becomes a label, the countdown at 120 sp and the grid
            // slot. After the first !!, analysis is smart-cast, so analysis.position needs no
            // guard.
            if (waiting) {
                Text(
                    text = t("pitboard.arranque_2"),
                    color = pitwallDimGray,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 2.sp,
                )
                Text(
                    text = analysis!!.countdown,
                    color = racingAmber,
                    fontSize = 120.sp,
                    fontWeight = FontWeight.Black,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 120.sp,
                )
                Text(
                    text = t("pitboard.grelha", analysis.position),
                    color = pitwallGray,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Shows "P-" until an analysis arrives; for example, position 4 shows "P4".
                    Text(
                        text = analysis?.let { "P${it.position}" } ?: "P-",
                        color = pitwallWhite,
                        fontSize = posSize.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = posSize.sp,
                    )
                    // Variação de posição: o badge mantém-se 20s após a última mudança.
                    var deltaP by remember { mutableStateOf(0) }
                    // Time of the last non-zero positionDelta, in milliseconds; it keys the expiry
                    // effect below. 0 means no badge has been shown yet.
                    var shownAt by remember { mutableStateOf(0L) }
                    // Every new analysis that carries a non-zero positionDelta refreshes the
                    // badge and its timestamp. The 20 s window therefore counts from the latest
                    // such analysis, not from the first change.
                    LaunchedEffect(analysis) {
                        if (analysis != null && analysis.positionDelta != 0) {
                            deltaP = analysis.positionDelta
                            shownAt = System.currentTimeMillis()
                        }
                    }
                    // A new shownAt cancels the running delay and starts a fresh 20 000 ms wait,
                    // after which the badge clears. The guard skips the initial 0 so nothing is
                    // scheduled before the first change.
                    LaunchedEffect(shownAt) {
                        if (shownAt > 0L) {
                            delay(20_000)
                            deltaP = 0 // expirou
                        }
                    }
                    if (deltaP != 0) {
                        Spacer(Modifier.width(10.dp))
                        // A positive delta means places gained: +2 shows a green "▲2" and -1 shows
                        // a red "▼1".
                        val avancou = deltaP > 0
                        Text(
                            text = (if (avancou) "▲" else "▼") + kotlin.math.abs(deltaP),
                            color = if (avancou) racingGreen else racingRed,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Black,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                }
            }

            // Nome do piloto — confirma quem está no cockpit.
            analysis?.pilotName?.takeIf { !waiting && it.isNotBlank() }?.let {
                // Name size per mode: 16, 14 and 13 sp. The whole line is skipped while waiting or
                // when the name is blank.
                val pn = when (mode) {
                    PitBoardMode.COMPACT -> 16; PitBoardMode.MEDIUM -> 14; else -> 13
                }
                Text(
                    text = it,
                    color = pitwallGray,
                    fontSize = pn.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }

            // Size of the last lap time per mode: 76, 62 and 52 sp, set alongside posSize.
            val lapSize = when (mode) {
                PitBoardMode.COMPACT -> 76; PitBoardMode.MEDIUM -> 62; else -> 52
            }
            // Durante a contagem na grelha não se mostram voltas nem tempos.
            if (!waiting) {
                // Melhor volta só no FULL.
                val best = if (mode == PitBoardMode.FULL && analysis != null && analysis.bestLapSec > 0.0) {
                    "   ·   BEST ${"%.2f".format(hint, analysis.bestLapSec)}"
                } else ""
                // Lap label from the translation, with lap 0 when there is no analysis. The BEST
                // suffix is added only in FULL and only when bestLapSec is positive.
                Text(
                    text = t("pitboard.volta", analysis?.lapNumber ?: 0) + best,
                    color = pitwallDimGray,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.sp,
                )
                Text(
                    text = analysis?.let {
                        // A zero or negative lap time shows "--.--"; 23.456 shows "23,46",
                        // coloured by timingColor.
                        if (it.lapTimeSec > 0.0) "%.2f".format(hint, it.lapTimeSec) else "--.--"
                    } ?: "--.--",
                    color = timingColor,
                    fontSize = lapSize.sp,
                    fontWeight = FontWeight.Black,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = lapSize.sp,
                )
            }

            // Pairs with the spacer above the position so the block sits in the middle of the free
            // height.
            Spacer(Modifier.weight(1f))

            // Footer per mode, below the centred block.
            when (mode) {
                PitBoardMode.COMPACT -> {
                    // Só P + última volta.
                }

                PitBoardMode.MEDIUM -> {
                    // MEDIUM shows the total row plus one large card for the car ahead. Without a
                    // front pilot name the card reads "LÍDER".
                    TotalRow(analysis, hint)
                    Spacer(Modifier.height(10.dp))
                    PitGapCard(
                        modifier = Modifier.fillMaxWidth(),
                        title = t("pitboard.card_frente"),
                        pilot = analysis?.frontPilotName ?: "LÍDER",
                        gap = analysis?.frontGapSec,
                        trend = analysis?.frontTrend ?: Trend.NONE,
                        big = true,
                        chasing = true,
                        lapsDiff = analysis?.frontLapsDiff ?: 0,
                    )
                }

                // LIST is already handled by the branch above, so this arm only keeps the when
                // exhaustive.
                PitBoardMode.LIST ->
                    Unit

                // FULL shows the total row and three equal-width cards (leader, ahead, behind),
                // each with recent laps, then the rival row when a rival is set.
                PitBoardMode.FULL -> {
                    TotalRow(analysis, hint)
                    Spacer(Modifier.height(10.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // When we are P1 the gap is forced to 0.0 instead of whatever
                        // gapToLeaderSec holds. A non-zero leaderLapsDiff still takes precedence
                        // inside the card.
                        PitGapCard(
                            modifier = Modifier.weight(1f),
                            title = t("pitboard.der"),
                            pilot = analysis?.leaderPilotName ?: "—",
                            // Sendo nós o líder, o gap ao líder é 0.
                            gap = if (analysis?.position == 1) 0.0 else analysis?.gapToLeaderSec,
                            trend = analysis?.leaderTrend ?: Trend.NONE,
                            big = false,
                            chasing = true,
                            lapsDiff = analysis?.leaderLapsDiff ?: 0,
                            recentLaps = analysis?.leaderRecentLaps,
                        )
                        PitGapCard(
                            modifier = Modifier.weight(1f),
                            title = t("pitboard.card_frente"),
                            pilot = analysis?.frontPilotName ?: "—",
                            gap = analysis?.frontGapSec,
                            trend = analysis?.frontTrend ?: Trend.NONE,
                            big = false,
                            chasing = true,
                            lapsDiff = analysis?.frontLapsDiff ?: 0,
                            recentLaps = analysis?.frontRecentLaps,
                        )
                        // chasing = false flips the gap sign to "+" and turns the trend labels
                        // into pulling away or danger.
                        PitGapCard(
                            modifier = Modifier.weight(1f),
                            title = t("pitboard.card_tras"),
                            pilot = analysis?.backPilotName ?: "—",
                            gap = analysis?.backGapSec,
                            trend = analysis?.backTrend ?: Trend.NONE,
                            big = false,
                            // Para trás vemos quem nos apanha: a aproximação é a ameaça.
                            chasing = false,
                            lapsDiff = analysis?.backLapsDiff ?: 0,
                            recentLaps = analysis?.backRecentLaps,
                        )
                    }
                    // The rival row is shown only when rivalName is non-null; RivalRow needs a
                    // non-null analysis, which this check guarantees.
                    if (analysis?.rivalName != null) {
                        Spacer(Modifier.height(8.dp))
                        RivalRow(analysis, hint)
                    }
                }
            }

            // Keeps a fixed gap between the footer and the bottom bar.
            Spacer(Modifier.height(8.dp))
        }

        // Barra inferior: seletor de vista; LISTA a primeira.
        PitBoardBottomBar(
            mode = mode,
            onModeChange = onModeChange,
            onOpenAlerts = onOpenAlerts,
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        )
    }
}

/** Barra inferior: os 4 modos com ícone (lista · compacto · médio · completo), todos
 *  com o mesmo peso, mais o botão de intercomunicador que abre os alertas. */
@Composable
fun PitBoardBottomBar(
    mode: PitBoardMode,
    onModeChange: (PitBoardMode) -> Unit,
    onOpenAlerts: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Mode selector plus an intercom button, five equal-weight cells in a rounded card.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(pitwallCard)
            .padding(horizontal = 4.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Left-to-right order of the mode cells, with LIST first; each mode is paired with its
        // icon.
        val modes = listOf(
            PitBoardMode.LIST to Icons.AutoMirrored.Filled.List,
            PitBoardMode.COMPACT to Icons.Filled.CropPortrait,
            PitBoardMode.MEDIUM to Icons.Filled.Dashboard,
            PitBoardMode.FULL to Icons.Filled.Fullscreen,
        )
        // The selected mode gets a green background and a black icon. Tapping calls onModeChange
        // even for the mode already selected.
        for ((m, icon) in modes) {
            val selected = m == mode
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (selected) racingGreen else Color.Transparent)
                    .clickable { onModeChange(m) }
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The accessibility description comes from the mode's chave translation key.
                Icon(
                    imageVector = icon,
                    contentDescription = t(m.chave),
                    modifier = Modifier.size(22.dp),
                    tint = if (selected) pitwallBlack else pitwallDimGray,
                )
            }
        }
        // Intercomunicador = alertas (mesmo tamanho dos outros; não é selecionável).
        Box(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.Transparent)
                .clickable(onClick = onOpenAlerts)
                .padding(vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The intercom cell is never highlighted and only calls onOpenAlerts.
            Icon(
                imageVector = Icons.Filled.Settings,
                contentDescription = t("pitboard.intercom"),
                modifier = Modifier.size(22.dp),
                tint = pitwallDimGray,
            )
        }
    }
}

/**
 * Full-width banner for the MISSED, LOST, LAST_LAP and FINISHED line states. A null analysis or
 * any other state returns before any animation is created.
 */
@Composable
private fun StateBanner(analysis: CoachAnalysis?) {
    val banner: Pair<String, Color>? = when (analysis?.state) {
        LineState.MISSED -> t("pitboard.faixa_passagem_perdida") to racingRed
        LineState.LOST -> t("pitboard.faixa_sem_sinal") to racingRed
        LineState.LAST_LAP -> t("pitboard.faixa_ultima_volta") to racingAmber
        // The !! holds because a non-null state implies a non-null analysis. The finish text
        // includes the final position.
        LineState.FINISHED -> t("pitboard.faixa_bandeira_xadrez", analysis!!.position) to racingGreen
        else -> null
    }
    val faixa = banner ?: return
    // A bandeirada é estática; os estados de alerta pulsam.
    val pulses = analysis?.state != LineState.FINISHED
    // Alert banners pulse their background alpha between 0.12 and 0.45 in 450 ms steps, while the
    // finish banner stays at 0.18. The text always uses the full colour over the tinted
    // background.
    val alpha = if (pulses) {
        val inf = rememberInfiniteTransition(label = t("pitboard.banner"))
        inf.animateFloat(
            initialValue = 0.12f,
            targetValue = 0.45f,
            animationSpec = infiniteRepeatable(tween(450), RepeatMode.Reverse),
            label = t("pitboard.alpha"),
        ).value
    } else 0.18f
    Box(
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(faixa.second.copy(alpha = alpha))
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = faixa.first,
            color = faixa.second,
            fontSize = 15.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 2.sp,
        )
    }
}

/**
 * Card with total race time on the left and lap count on the right, used in MEDIUM and FULL.
 */
@Composable
private fun TotalRow(analysis: CoachAnalysis?, hint: Locale) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(pitwallCard)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column {
            Text(
                text = t("pitboard.tempo_total"),
                color = pitwallDimGray,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.2.sp,
            )
            Text(
                text = analysis?.let {
                    // Uses fmtTotal only for a positive totalTimeSec; zero or no analysis shows a
                    // placeholder.
                    if (it.totalTimeSec > 0.0) fmtTotal(it.totalTimeSec) else "--:--.-"
                } ?: "--:--.-",
                color = pitwallWhite,
                fontSize = 30.sp,
                fontWeight = FontWeight.Black,
                fontFamily = FontFamily.Monospace,
            )
        }
        Spacer(Modifier.weight(1f))
        Column(
            horizontalAlignment = Alignment.End,
        ) {
            Text(
                text = t("pitboard.voltas"),
                color = pitwallDimGray,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.2.sp,
            )
            Text(
                text = (analysis?.lapNumber ?: 0).toString(),
                color = pitwallWhite,
                fontSize = 30.sp,
                fontWeight = FontWeight.Black,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}

/**
 * Splits seconds into whole minutes and a remainder. "%05.2f" zero-pads the seconds to five
 * characters, so 125.4 becomes m = 2, s = 5.4 and "2:05,40" with the pt-PT comma.
 */
private fun fmtTotal(sec: Double): String {
    val r = Math.round(sec * 100) / 100.0
    val m = (r / 60).toInt()
    val s = r - m * 60
    return "%d:%05.2f".format(Locale("pt", "PT"), m, s)
}

/**
 * One competitor card: title, shortened pilot name, signed gap, trend label and optional recent
 * laps. Colour and labels depend on trend and on whether the car is ahead (chasing) or behind.
 */
@Composable
fun PitGapCard(
    modifier: Modifier = Modifier,
    title: String,
    pilot: String,
    gap: Double?,
    trend: Trend,
    // Frente/líder: o gap é para reduzir; para trás é o contrário.
    chasing: Boolean,
    big: Boolean = false,
    // Diferença em voltas: quando existe, substitui o gap em segundos.
    lapsDiff: Int = 0,
    // Últimas voltas do concorrente; null = o bloco não aparece.
    recentLaps: List<Double>? = null,
) {
    val loc = Locale("pt", "PT")
    // Gap and trend colour: green when gaining, red when losing, gray for NEUTRAL and NONE.
    val c = when (trend) {
        Trend.GAINING -> racingGreen
        Trend.LOSING -> racingRed
        else -> pitwallGray
    }
    // Label do trend: à frente "a recuperar / a perder"; atrás "a afastar / perigo".
    val trendLabel = when (trend) {
        // The same trend reads differently by side: GAINING is recovering on a car ahead but
        // pulling away from one behind, and LOSING is losing ground ahead but danger behind. NONE
        // gives an empty label, which is then not drawn.
        Trend.GAINING -> if (chasing) "▲ A RECUPERAR" else "▲ A AFASTAR"
        Trend.LOSING -> if (chasing) "▼ A PERDER" else "▼ PERIGO"
        Trend.NEUTRAL -> "━ ESTÁVEL"
        Trend.NONE -> ""
    }
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = pitwallCard),
    ) {
        Column(
            modifier = Modifier.padding(if (big) 14.dp else 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = title,
                color = pitwallDimGray,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            )
            // The name is cut to 22 characters on big cards and 12 on small ones before any
            // ellipsis applies.
            Text(
                text = pilot.take(if (big) 22 else 12),
                color = pitwallWhite,
                fontSize = if (big) 15.sp else 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.height(4.dp))
            // A lap difference wins over seconds: lapsDiff 2 gives "-2L" ahead and "+2L" behind.
            // Otherwise the absolute gap is signed by side, so 1.234 gives "-1,23" ahead and
            // "+1,23" behind. With neither value the translated no-car text is shown.
            val gapText = when {
                lapsDiff != 0 ->
                    (if (chasing) "-" else "+") + "${abs(lapsDiff)}L"
                gap != null -> {
                    // Sempre com sinal: negativo à frente, positivo atrás.
                    val g = abs(gap)
                    "%+.2f".format(loc, if (chasing) -g else g)
                }
                else -> t("pitboard.sem_carro")
            }
            // Big cards use 44 sp. Small cards use 26 sp up to 5 characters and 20 sp above, so
            // "-1,23" gets 26 and "-12,34" gets 20.
            Text(
                text = gapText,
                color = c,
                // Textos mais longos usam letra mais pequena para caberem numa linha.
                fontSize = when { big -> 44.sp; gapText.length > 5 -> 20.sp; else -> 26.sp },
                fontWeight = FontWeight.Black,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
            // The trend line is drawn only for GAINING, LOSING or NEUTRAL, in the same colour as
            // the gap.
            if (trendLabel.isNotEmpty()) {
                Text(
                    text = trendLabel,
                    color = c,
                    fontSize = if (big) 12.sp else 9.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                )
            }
            // Até três das últimas voltas, empilhadas; sem voltas mostra "—".
            if (recentLaps != null) {
                // Recent laps appear only when a list is passed; a null list hides the block
                // entirely.
                Spacer(Modifier.height(5.dp))
                // Keeps at most the first three entries, one per line. An empty list becomes null
                // so that "—" is shown instead.
                val laps = recentLaps.take(3).ifEmpty { null }
                Text(
                    text = laps?.joinToString("\n") { "%.2f".format(loc, it) } ?: "—",
                    color = pitwallGray,
                    fontSize = if (big) 12.sp else 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.Center,
                    lineHeight = if (big) 14.sp else 12.sp,
                    maxLines = 3,
                )
            }
        }
    }
}

/** Rival: verde a ganhar, vermelho a perder, âmbar nos restantes casos. */
@Composable
private fun RivalRow(analysis: CoachAnalysis, hint: Locale) {
    // Rival colour: green when gaining, red when losing, amber for NEUTRAL and NONE.
    val c = when (analysis.rivalTrend) {
        Trend.GAINING -> racingGreen
        Trend.LOSING -> racingRed
        else -> racingAmber
    }
    // A positive rivalLapsDiff shows as "-", a negative one as "+": 1 gives "-1L" and -2 gives
    // "+2L". Seconds are printed as given without a forced sign, so -0.8 shows "-0,80" and 0.8
    // shows "0,80".
    val gapText = when {
        analysis.rivalLapsDiff != 0 ->
            (if (analysis.rivalLapsDiff > 0) "-" else "+") + "${abs(analysis.rivalLapsDiff)}L"
        analysis.rivalGapSec != null -> "%.2f".format(hint, analysis.rivalGapSec)
        else -> t("pitboard.sem_carro")
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(pitwallCard)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = t("pitboard.rival"),
            color = racingAmber,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.2.sp,
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) lets the rival name fill the middle and take the ellipsis, keeping the gap
        // pinned to the right edge.
        Text(
            text = analysis.rivalName ?: "",
            modifier = Modifier.weight(1f),
            color = pitwallWhite,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            text = gapText,
            color = c,
            fontSize = 26.sp,
            fontWeight = FontWeight.Black,
            fontFamily = FontFamily.Monospace,
        )
    }
}
