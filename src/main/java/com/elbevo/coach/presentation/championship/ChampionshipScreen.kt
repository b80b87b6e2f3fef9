/*
 * Renders a championship browser: a search-and-season bar above a paged list of championship
 * cards, and, once a ranking is requested, a ranking view with upcoming events and standings in
 * place of that list. ChampionshipScreen collects five flows from ChampionshipViewModel and picks
 * ChampionshipList or RankingContent by whether rankingState is anything other than Idle. User
 * actions go back to the view model only through calls: loadChampionships with the typed query and
 * chosen season, loadMore for the next page, loadRanking with a card's id, and clearRanking from
 * the back arrow. Query and season edits stay in local composable state until one of those calls
 * is made.
 */
package com.elbevo.coach.presentation.championship

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.collectAsState
import com.elbevo.coach.data.remote.ChampionshipCard
import com.elbevo.coach.data.remote.RankingEntry
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.pitwallBlack
import com.elbevo.coach.presentation.theme.pitwallCard
import com.elbevo.coach.presentation.theme.pitwallDimGray
import com.elbevo.coach.presentation.theme.pitwallDivider
import com.elbevo.coach.presentation.theme.pitwallGray
import com.elbevo.coach.presentation.theme.pitwallWhite
import com.elbevo.coach.presentation.theme.positionBronze
import com.elbevo.coach.presentation.theme.positionGold
import com.elbevo.coach.presentation.theme.positionSilver
import com.elbevo.coach.presentation.theme.racingAmber
import com.elbevo.coach.presentation.theme.racingGreen
import com.elbevo.coach.presentation.theme.racingRed
import java.time.Year

/**
 * Top-level screen whose back arrow works in two stages. While a ranking is shown, a tap calls
 * clearRanking to return to the list. Only from the list does it invoke onBack to leave the
 * screen. The opt-in is needed because TopAppBar is an experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChampionshipScreen(
    viewModel: ChampionshipViewModel,
    onBack: () -> Unit
) {
    // Each collectAsState subscribes to a view-model flow, so any emission recomposes this screen.
    // The children receive plain snapshot values rather than the flows, so they never read the
    // view model's state directly.
    val uiState by viewModel.uiState.collectAsState()
    val rankingState by viewModel.rankingState.collectAsState()
    val isLoadingMore by viewModel.isLoadingMore.collectAsState()
    val currentQuery by viewModel.query.collectAsState()
    val currentSeason by viewModel.season.collectAsState()

    // Loading, Error and Success all count as showing the ranking. The title, back action and body
    // therefore switch as soon as loadRanking moves the state off Idle, before any ranking data
    // arrives.
    val isShowingRanking = rankingState !is RankingUiState.Idle

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = if (isShowingRanking) t("campeonato.ranking") else t("campeonato.titulo"),
                        fontWeight = FontWeight.ExtraBold,
                        fontStyle = FontStyle.Italic,
                        fontSize = 18.sp,
                        color = pitwallWhite,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                },
                navigationIcon = {
                    IconButton(onClick = {
                        if (isShowingRanking) viewModel.clearRanking()
                        else onBack()
                    }) {
                        ChampionshipScreenLambda1()
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = pitwallBlack,
                    navigationIconContentColor = pitwallGray
                )
            )
        },
        containerColor = pitwallBlack
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(pitwallBlack)
        ) {
            // Only one body exists at a time, so ChampionshipList leaves composition while a
            // ranking is shown and its remembered local state is lost. After clearRanking, the
            // typed text and selected season start again from the view model's query and season,
            // and any unsent typing is gone.
            if (isShowingRanking) {
                RankingContent(rankingState)
            } else {
                ChampionshipList(uiState, isLoadingMore, currentQuery, currentSeason, viewModel)
            }
        }
    }
}

/**
 * Search bar plus result list. The text field and season menu edit local copies only. Nothing
 * reaches the view model until the IME search action, the search button, a season pick or the
 * retry button calls loadChampionships with both local values.
 */
@Composable
private fun ChampionshipList(
    state: ChampionshipUiState,
    isLoadingMore: Boolean,
    query: String,
    season: Int,
    viewModel: ChampionshipViewModel
) {
    // Keyed on query: when the view model publishes a different query, the local text is replaced
    // by it and unsent typing is discarded. While the key stays equal, typing changes only this
    // local state. Example: type "kart" without searching; if query then changes from "" to "gt",
    // the field shows "gt".
    var queryText by remember(query) { mutableStateOf(query) }
    // Keyed the same way on season, so a season change coming from the view model overwrites the
    // local pick. mutableIntStateOf holds the Int without boxing.
    var selectedSeason by remember(season) { mutableIntStateOf(season) }
    // Not keyed, so the menu's open flag is kept across changes to query or season.
    var seasonExpanded by remember { mutableStateOf(false) }

    // Generate seasons from current year down to 2011
    val seasons = remember {
        (2011..Year.now().value).toList().asReversed()
    }

    // The bar row keeps its natural height at the top, and the state-dependent content below takes
    // the rest of the column.
    Column(modifier = Modifier.fillMaxSize()) {
        // --- Search & Season bar ---
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the field whatever width is left after the season button and the
            // 56dp search button. singleLine keeps Enter from inserting a newline, so the keyboard
            // shows the Search action that triggers onSearch.
            OutlinedTextField(
                value = queryText,
                onValueChange = { queryText = it },
                modifier = Modifier.weight(1f),
                placeholder = {
                    Text(t("campeonato.pesquisar_campeonato"), color = pitwallDimGray)
                },
                leadingIcon = {
                    Icon(Icons.Default.Search, contentDescription = null, tint = pitwallDimGray)
                },
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = pitwallWhite,
                    unfocusedTextColor = pitwallWhite,
                    cursorColor = racingAmber,
                    focusedBorderColor = racingAmber,
                    unfocusedBorderColor = pitwallDivider,
                    focusedContainerColor = pitwallCard,
                    unfocusedContainerColor = pitwallCard
                ),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = {
                    viewModel.loadChampionships(queryText, selectedSeason)
                }),
                singleLine = true
            )

            // Season dropdown
            Box {
                // Opens the menu only. The chosen year is applied in the menu items' onClick. The
                // 56dp height lines the button up with the 56dp search button beside it.
                OutlinedButton(
                    onClick = { seasonExpanded = true },
                    border = BorderStroke(1.dp, pitwallDivider),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = racingAmber
                    ),
                    modifier = Modifier.height(56.dp)
                ) {
                    // Shows the local selection, which becomes the season sent by the next
                    // loadChampionships call.
                    Text("$selectedSeason", fontWeight = FontWeight.Bold)
                }
                // The menu is anchored to the enclosing Box, so it opens at the season button.
                // Dismissing it by tapping outside only clears the flag and loads nothing.
                DropdownMenu(
                    expanded = seasonExpanded,
                    onDismissRequest = { seasonExpanded = false },
                    containerColor = pitwallCard
                ) {
                    // seasons is remembered without a key, so its first entry is the year at which
                    // this composable first entered composition. It stays fixed until the list
                    // leaves composition. A pick sets the season, closes the menu and immediately
                    // loads, which also submits any query text typed but not yet searched.
                    seasons.forEach { year ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    "$year",
                                    color = if (year == selectedSeason) racingAmber else pitwallWhite,
                                    fontWeight = if (year == selectedSeason) FontWeight.Bold else FontWeight.Normal
                                )
                            },
                            onClick = {
                                selectedSeason = year
                                seasonExpanded = false
                                viewModel.loadChampionships(queryText, selectedSeason)
                            }
                        )
                    }
                }
            }

            // Search button
            FilledIconButton(
                onClick = { viewModel.loadChampionships(queryText, selectedSeason) },
                shape = RoundedCornerShape(12.dp),
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = racingAmber,
                    contentColor = pitwallBlack
                ),
                modifier = Modifier.size(56.dp)
            ) {
                Icon(Icons.Default.Search, contentDescription = null)
            }
        }

        // --- Content area ---
        when (state) {
            is ChampionshipUiState.Loading -> {
                // While the state is Loading, the spinner fills the whole content area and no list
                // is shown.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = racingAmber)
                }
            }

            is ChampionshipUiState.Error -> {
                // The error view pairs a localized heading with the raw state.message below it.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            t("campeonato.erro_ligacao"),
                            color = racingRed,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            state.message,
                            color = pitwallDimGray,
                            fontSize = 12.sp
                        )
                        Spacer(Modifier.height(16.dp))
                        // Retry sends the current local query and season. These may have been
                        // edited since the request that failed, so a retry can ask for something
                        // different.
                        OutlinedButton(
                            onClick = { viewModel.loadChampionships(queryText, selectedSeason) },
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = racingAmber
                            )
                        ) {
                            Text(t("campeonato.tentar_novamente"))
                        }
                    }
                }
            }

            is ChampionshipUiState.Success -> {
                // An empty Success shows only the "none found" text. The load-more footer lives
                // inside the list, so it does not appear here even if hasMore is true.
                if (state.championships.isEmpty()) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            t("campeonato.nenhum_campeonato_encontrado"),
                            color = pitwallDimGray
                        )
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The ranking button appears whenever hasRanking is true, but a tap only
                        // loads if championshipId is non-empty; otherwise it does nothing.
                        items(state.championships) { championship ->
                            ChampionshipItem(
                                championship = championship,
                                onRankingClick = {
                                    val id = championship.championshipId
                                    if (id.isNotEmpty()) {
                                        // Moving rankingState off Idle makes the parent swap this
                                        // whole list for RankingContent.
                                        viewModel.loadRanking(id)
                                    }
                                }
                            )
                        }

                        // The footer appears only while more pages exist. While isLoadingMore is
                        // true the button is replaced by a spinner, so loadMore cannot be tapped
                        // again during a fetch.
                        if (state.hasMore) {
                            item {
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 8.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    if (isLoadingMore) {
                                        CircularProgressIndicator(color = racingAmber)
                                    } else {
                                        OutlinedButton(
                                            onClick = { viewModel.loadMore() },
                                            colors = ButtonDefaults.outlinedButtonColors(
                                                contentColor = racingAmber,
                                                containerColor = Color.Transparent
                                            ),
                                            content = ChampionshipScreenLambda10
                                        )
                                    }
                                }
                            }
                        }

                        // The same trailing item is appended after the cards and footer in every
                        // non-empty list, and at the end of the ranking list.
                        item(content = ChampionshipScreenLambda11)
                    }
                }
            }
        }
    }
}

/**
 * One card per championship. From top to bottom it shows the name, an optional organizer, optional
 * events meta, then a badge row with an optional ranking button at the trailing edge. Tapping the
 * card outside that button does nothing.
 */
@Composable
private fun ChampionshipItem(
    championship: ChampionshipCard,
    onRankingClick: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = pitwallCard)
    ) {
        // drawBehind comes before padding, so the accent line is drawn at x = 0 of the unpadded
        // column, from 10% to 90% of its height. For example, a 120px-tall column gets a line from
        // y = 12 to y = 108. It is amber for an active championship and dim gray otherwise.
        Column(modifier = Modifier.fillMaxWidth().drawBehind {
            drawLine(
                color = if (championship.isActive) racingAmber else pitwallDimGray,
                start = Offset(0f, size.height * 0.1f),
                end = Offset(0f, size.height * 0.9f),
                strokeWidth = 3.dp.toPx()
            )
        }.padding(16.dp)) {
            Text(
                text = championship.name,
                color = pitwallWhite,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // This spacer is always present. With both organizer and eventsMeta empty, the badge
            // row sits just 4dp under the name; each optional line brings its own gap after it.
            Spacer(Modifier.height(4.dp))
            if (championship.organizer.isNotEmpty()) {
                Text(
                    text = championship.organizer,
                    color = pitwallGray,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(4.dp))
            }
            if (championship.eventsMeta.isNotEmpty()) {
                Text(
                    text = championship.eventsMeta,
                    color = pitwallDimGray,
                    fontSize = 11.sp
                )
                Spacer(Modifier.height(8.dp))
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Country and active badges are independent: a card may show both, either, or
                // neither.
                if (championship.country.isNotEmpty()) {
                    Badge(championship.country, pitwallGray)
                }
                if (championship.isActive) {
                    Badge("ATIVO", racingGreen)
                }
                // The weighted spacer takes the free width, which keeps the ranking button at the
                // trailing edge even when no badge is shown.
                Spacer(Modifier.weight(1f))
                // hasRanking only controls whether the button is visible. Whether a tap actually
                // loads is decided by the id check in onRankingClick.
                if (championship.hasRanking) {
                    FilledTonalButton(
                        onClick = onRankingClick,
                        colors = ButtonDefaults.filledTonalButtonColors(
                            containerColor = racingAmber.copy(alpha = 0.15f),
                            contentColor = racingAmber
                        ),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                        modifier = Modifier.height(32.dp),
                        content = ChampionshipScreenLambda12
                    )
                }
            }
        }
    }
}

/**
 * The fill uses the same colour as the text at 12% alpha, so each badge is a faint tint of its own
 * text colour.
 */
@Composable
private fun Badge(text: String, color: Color) {
    Box(
        modifier = Modifier
            .background(color.copy(alpha = 0.12f), RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp)
    ) {
        Text(
            text = text,
            color = color,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.5.sp
        )
    }
}

/**
 * Draws one ranking state. For Success it builds a single LazyColumn containing an optional title,
 * an optional events section, optional standings, and always the trailing item.
 */
@Composable
private fun RankingContent(state: RankingUiState) {
    when (state) {
        is RankingUiState.Idle -> {
            // Should not happen when isShowingRanking is true
        }

        is RankingUiState.Loading -> {
            // While the ranking loads, only a centred spinner is shown; the back arrow still calls
            // clearRanking.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = racingAmber)
            }
        }

        is RankingUiState.Error -> {
            // The ranking error shows only the message and has no retry. Leaving through the back
            // arrow and tapping the ranking button again is the way to re-request.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(state.message, color = racingRed)
            }
        }

        is RankingUiState.Success -> {
            // Each section is skipped on its own when empty. If title, events and rankings are all
            // empty, the list holds only the trailing item.
            val ranking = state.ranking
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Title
                if (ranking.title.isNotEmpty()) {
                    // The title spans the full width with vertical padding, which separates it
                    // from the first section below.
                    item {
                        Text(
                            text = ranking.title,
                            color = racingAmber,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Black,
                            fontStyle = FontStyle.Italic,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
                        )
                    }
                }

                // Upcoming events
                if (ranking.events.isNotEmpty()) {
                    // Leads the events section. It and the closing item after the rows are emitted
                    // only when events is non-empty.
                    item(content = ChampionshipScreenLambda13)
                    // Events not yet processed (the ranking table's "Processed" column is empty) get
                    // a faint dim background instead of the translucent card colour; the row
                    // content itself is unchanged.
                    items(ranking.events) { event ->
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = if (event.processed.isEmpty()) pitwallDimGray.copy(alpha = 0.1f) else pitwallCard.copy(alpha = 0.7f)
                            )
                        ) {
                            // Left to right, the row holds the optional date chip, then the name
                            // taking all remaining width through weight(1f), then the processed
                            // and counted texts at the end.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 12.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Date chip
                                if (event.date.isNotEmpty()) {
                                    // The date is shown in a monospace amber chip; when date is
                                    // empty the chip and its gap are both skipped, so the name
                                    // starts flush left.
                                    Box(
                                        modifier = Modifier
                                            .background(racingAmber.copy(alpha = 0.12f), RoundedCornerShape(6.dp))
                                            .padding(horizontal = 8.dp, vertical = 4.dp)
                                    ) {
                                        Text(
                                            text = event.date,
                                            color = racingAmber,
                                            fontSize = 11.sp,
                                            fontWeight = FontWeight.Bold,
                                            fontFamily = FontFamily.Monospace
                                        )
                                    }
                                    // This gap sits inside the date condition, so it only appears
                                    // when there is a chip to separate from the name.
                                    Spacer(Modifier.width(10.dp))
                                }

                                // Name
                                Text(
                                    text = event.name,
                                    modifier = Modifier.weight(1f),
                                    color = pitwallWhite,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )

                                // Processed + counted columns
                                if (event.processed.isNotEmpty() || event.counted.isNotEmpty()) {
                                    // The leading spacer appears if either field is present. When
                                    // only processed is present, the counted Text is still
                                    // emitted with empty content.
                                    Spacer(Modifier.width(8.dp))
                                    // The processed text and its 4dp gap are skipped together, so
                                    // counted is not pushed right by an empty slot.
                                    if (event.processed.isNotEmpty()) {
                                        Text(
                                            text = event.processed,
                                            color = pitwallDimGray,
                                            fontSize = 10.sp,
                                            fontFamily = FontFamily.Monospace
                                        )
                                        Spacer(Modifier.width(4.dp))
                                    }
                                    // counted is limited to one line and is ellipsized if too
                                    // long. Because the name has weight(1f), counted keeps its
                                    // measured width and the name is what gets shortened first.
                                    Text(
                                        text = event.counted,
                                        color = pitwallGray,
                                        fontSize = 11.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                            }
                        }
                    }
                    // Closes the events section, which separates the events from the standings
                    // that follow.
                    item(content = ChampionshipScreenLambda2)
                }

                // Ranking entries
                if (ranking.rankings.isNotEmpty()) {
                    // Two fixed items come before the standings rows and are emitted only when
                    // rankings is non-empty.
                    item(content = ChampionshipScreenLambda3)
                    item(content = ChampionshipScreenLambda4)
                    // itemsIndexed supplies each entry's 0-based position in the list. RankingRow
                    // uses that index for striping, while the medal colour comes from entry.rank,
                    // so the two can differ.
                    itemsIndexed(ranking.rankings) { index, entry ->
                        RankingRow(entry, index)
                    }
                }

                // Same trailing item as the championship list, emitted in every Success state
                // whatever the sections hold.
                item(content = ChampionshipScreenLambda11)
            }
        }
    }
}

/**
 * One standings row: a tinted rank circle, the pilot name taking the remaining width, then points
 * and event count in fixed 50dp and 36dp monospace columns. The fixed widths keep those columns
 * aligned from row to row.
 */
@Composable
private fun RankingRow(entry: RankingEntry, index: Int) {
    // Ranks 1, 2 and 3 map to gold, silver and bronze; every other value, including 0 or a
    // negative rank, is gray. Tied entries get the same colour, and the name is bolded for any
    // rank ≤ 3, which also covers 0 and negatives.
    val positionColor = when (entry.rank) {
        1 -> positionGold
        2 -> positionSilver
        3 -> positionBronze
        else -> pitwallGray
    }

    // Even indices get a half-transparent card background and odd ones stay transparent. For
    // example, rows 0, 2 and 4 are tinted, giving alternating stripes independent of the rank
    // values.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (index % 2 == 0) pitwallCard.copy(alpha = 0.5f) else Color.Transparent,
                RoundedCornerShape(4.dp)
            )
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Rank position circle
        Box(
            modifier = Modifier
                .size(24.dp)
                .clip(CircleShape)
                .background(positionColor.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center
        ) {
            // The rank is printed as its plain number inside a fixed 24dp circle whose fill is the
            // position colour at 15% alpha, and the text uses the full position colour.
            Text(
                text = "${entry.rank}",
                color = positionColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
        }

        Spacer(Modifier.width(8.dp))

        // Pilot name
        Text(
            text = entry.pilot,
            modifier = Modifier.weight(1f),
            color = pitwallWhite,
            fontSize = 13.sp,
            fontWeight = if (entry.rank <= 3) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        // Points
        Text(
            text = entry.points,
            modifier = Modifier.width(50.dp),
            color = racingAmber,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )

        // Events count
        Text(
            text = entry.eventsCount,
            modifier = Modifier.width(36.dp),
            color = pitwallDimGray,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}
