/*
 * Renders live race standings from a RaceSnapshot. Competitors are sorted by position, with
 * unpositioned ones last, and shown under a voice-follow bar, an optional favourite-pilots row, a
 * hint and a header. They appear as a lazy list of rows, or as an empty state with a browse
 * button. Each new snapshot's completed laps are compared with a remembered map to feed a ticker
 * of car numbers that just crossed the line. Tapping a row sets local `selected` state, which
 * keeps CompetitorFollowSheet open until dismissed. Following, picking "me" and mode changes are
 * all passed up through callbacks.
 */
package com.elbevo.coach.presentation.pitboard

import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.elbevo.coach.data.local.FavoritePilotEntity
import com.elbevo.coach.domain.model.CompetitorTelemetry
import com.elbevo.coach.domain.model.RaceSnapshot
import com.elbevo.coach.engine.FollowMode
import com.elbevo.coach.engine.followKey
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.pitwallAmber
import com.elbevo.coach.presentation.theme.pitwallBlack
import com.elbevo.coach.presentation.theme.pitwallDimGray
import com.elbevo.coach.presentation.theme.pitwallGray
import com.elbevo.coach.presentation.theme.pitwallSurface
import com.elbevo.coach.presentation.theme.pitwallWhite
import com.elbevo.coach.presentation.theme.racingGreen

import java.util.Locale

// ── Tabela de classificação ao vivo (com seguimento + alertas por voz) ──────────
@Composable
fun PitBoardStandings(
    snapshot: RaceSnapshot?,
    selectedTransponder: String?,
    follow: FollowUi,
    onFollowEnabled: (Boolean) -> Unit,
    onFollowMode: (FollowMode) -> Unit,
    onFollowToggle: (CompetitorTelemetry) -> Unit,
    onPickMe: (CompetitorTelemetry) -> Unit,
    onBrowse: () -> Unit,
    onOpenAlerts: () -> Unit,
    hideHint: Boolean,
    favoritePilots: List<FavoritePilotEntity> = emptyList(),
    onModeChange: ((PitBoardMode) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The first sort key is `position <= 0`, and false sorts before true, so real positions come
    // first in ascending order and zero or negative ones go last: positions [0, 2, 1] become [1,
    // 2, 0]. The result is recomputed only when a different snapshot instance arrives.
    val ordered = remember(snapshot) {
        (snapshot?.competitors ?: emptyList()).sortedWith(
            compareBy({ it.position <= 0 }, { it.position }),
        )
    }
    // The lap count of the first competitor with a real position, or 0 when the list is empty or
    // nobody has a position yet; rows and the sheet use it as their reference.
    val leaderLaps = ordered.firstOrNull { it.position > 0 }?.completedLaps ?: 0
    // Null means no sheet is shown; a row tap sets it and the sheet's dismiss clears it.
    var selected by remember { mutableStateOf<CompetitorTelemetry?>(null) }

    // Passagens: comparar voltas completadas entre snapshots.
    // Um piloto com mais voltas do que no snapshot anterior acabou de passar na linha.
    val lastSeenLaps = remember { mutableMapOf<String, Int>() }
    // Newest car numbers come first, and the list is capped at 14 entries.
    var passings by remember { mutableStateOf<List<Int>>(emptyList()) }
    // Runs after composition each time the snapshot changes. lastSeenLaps is a plain map rather
    // than Compose state, so updating it never triggers recomposition. Only the `passings`
    // assignment does.
    LaunchedEffect(snapshot) {
        val newlyOvertaking = mutableListOf<CompetitorTelemetry>()
        ordered.forEach { c ->
            val last = lastSeenLaps[c.followKey()]
            lastSeenLaps[c.followKey()] = c.completedLaps
            // For example, a previous value of 5 and a current value of 6 means the car just
            // crossed the line. Cars with number 0 or less are recorded but never shown in the
            // ticker.
            if (last != null && c.completedLaps > last && c.carNumber > 0) newlyOvertaking += c
        }
        if (newlyOvertaking.isNotEmpty()) {
            // New crossings are put in front of older ones and the list is trimmed. For example,
            // [7, 3] plus new [12] gives [12, 7, 3].
            passings = (newlyOvertaking.map { it.carNumber } + passings).take(14)
        }
    }

    Column(modifier) {
        // The VoiceBar shows how many competitors in the current order the follow state reports as
        // followed.
        val followingCount = ordered.count { follow.follows(it) }

        // ── Voice bar — always visible ──────────────
        VoiceBar(
            ui = follow,
            selectedInTrackCount = followingCount,
            onToggle = onFollowEnabled,
            onMode = onFollowMode,
            onPick = onOpenAlerts,
        )

        // Recomputed only when the favourites or the ordered list change. The row is drawn only
        // when at least one favourite is found, and a tap on a pilot goes through onPickMe.
        val shortcutPilots = remember(favoritePilots, ordered) {
            favoriteCompetitorsInRace(favoritePilots, ordered)
        }
        if (shortcutPilots.isNotEmpty()) {
            FavoritePilotsShortcutRow(
                pilots = shortcutPilots,
                onPilotClick = onPickMe,
            )
        }

        // Hint — hidden when hideHint is set
        if (!hideHint && ordered.isNotEmpty()) {
            // In ALL mode the voice already covers everyone, so the hint only mentions following
            // on the panel. Otherwise it tells the user to use the speaker.
            Text(
                text = if (follow.mode == FollowMode.ALL)
                    "Toca num piloto para o seguir no painel · a voz segue todos"
                else
                    "Toca num piloto para o seguir no painel · 🔊 põe a voz a segui-lo",
                color = pitwallDimGray,
                fontSize = 10.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
        }

        // Header
        StandingsHeader(hasVoice = follow.mode != FollowMode.ALL)

        // Lista
        if (ordered.isEmpty()) {
            // weight(1f) makes the empty state take the remaining height, which keeps the header
            // at the top and any ticker at the bottom.
            Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        t("aovivo.sem_manga_curso"),
                        color = pitwallGray,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        t("pitboard.tabela_aparece_assim_que_cronometragem"),
                        color = pitwallDimGray,
                        fontSize = 11.sp,
                    )
                    // This Text acts as the browse button. The padding after background and
                    // clickable becomes inner padding, which enlarges both the green area and the
                    // touch target.
                    Text(
                        t("pitboard.escolher_por_categorias"),
                        color = pitwallBlack,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Black,
                        modifier = Modifier
                            .padding(top = 10.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(racingGreen)
                            .clickable(onClick = onBrowse)
                            .padding(horizontal = 14.dp, vertical = 9.dp),
                    )
                }
            }
        } else {
            // weight(1f) lets the list scroll within the space left between the header and the
            // ticker.
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // Keys must be unique within the list. Combining followKey with carNumber gives
                // each row a stable identity, so animateItemPlacement can slide it when positions
                // change.
                items(
                    ordered,
                    key = { "${it.followKey()}_${it.carNumber}" },
                ) { c ->
                    StandingsItem(
                        competitor = c,
                        ordered = ordered,
                        selectedTransponder = selectedTransponder,
                        follow = follow,
                        leaderLaps = leaderLaps,
                        onFollowToggle = onFollowToggle,
                        onPickMe = onPickMe,
                        onSelect = { selected = it },
                    )
                }
            }
        }

        // Ticker de passagens
        if (passings.isNotEmpty()) {
            // Shown only after at least one line crossing has been seen since this composable
            // entered composition.
            PassingsTicker(passings = passings)
        }
    }

    // Pop-up de ação
    selected?.let { c ->
        CompetitorFollowSheet(
            competitor = c,
            isMe = selectedTransponder != null && c.transponder == selectedTransponder,
            isFollowed = follow.follows(c),
            leaderLaps = leaderLaps,
            onPickMe = { onPickMe(c) },
            onFollowToggle = { onFollowToggle(c) },
            onModeChange = onModeChange,
            onDismiss = { selected = null },
        )
    }
}


/**
 * One row of the standings, as PitBoardStandingsItemContent lays it out: mine highlighted, a
 * followed pilot amber in SELECTED, the 🔊 column outside ALL; the speaker toggles the follow, a
 * tap picks the car and opens its sheet, and rows slide when the order changes.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun LazyItemScope.StandingsItem(
    competitor: CompetitorTelemetry,
    @Suppress("UNUSED_PARAMETER") ordered: List<CompetitorTelemetry>,
    selectedTransponder: String?,
    follow: FollowUi,
    leaderLaps: Int,
    onFollowToggle: (CompetitorTelemetry) -> Unit,
    onPickMe: (CompetitorTelemetry) -> Unit,
    onSelect: (CompetitorTelemetry) -> Unit,
) {
    // Computed once and reused for the two follow-related flags below.
    val followed = follow.follows(competitor)
    // Arguments are positional, so their order must match StandingRow's parameters. The "me" flag
    // needs a non-null selectedTransponder that equals the competitor's transponder, so two nulls
    // never match. The slide animation lasts 450 ms and relies on the stable keys given in the
    // LazyColumn.
    StandingRow(
        competitor,
        selectedTransponder != null && competitor.transponder == selectedTransponder,
        followed,
        follow.mode == FollowMode.SELECTED && followed,
        follow.mode != FollowMode.ALL,
        leaderLaps,
        { onFollowToggle(competitor) },
        { onPickMe(competitor) },
        { onSelect(competitor) },
        Modifier.animateItemPlacement(tween(450)),
    )
}
