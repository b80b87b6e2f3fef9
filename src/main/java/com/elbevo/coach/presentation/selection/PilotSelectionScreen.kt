/*
 * Shows the pilot-picking flow chosen by the view model's uiState. It renders a spinner, an error
 * text, a live-heat list with follow checkboxes, a list of the event's classes, or the pilots of
 * one class. The screen collects four flows from PilotSelectionViewModel and recomposes whenever
 * any of them emits. Taps are passed to the view model or to the onPilotSelected, onFollowOnly and
 * onBack callbacks, and the screen keeps no state of its own beyond remembered click handlers.
 * Both pilot lists are filtered through viewModel.filterPilots with the current query and drawn
 * with PilotCard, and EmptyHint stands in when a class or pilot list is empty.
 */
package com.elbevo.coach.presentation.selection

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elbevo.coach.data.remote.Participant
import com.elbevo.coach.data.remote.RaceClass
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.PitwallBlack
import com.elbevo.coach.presentation.theme.PitwallCard
import com.elbevo.coach.presentation.theme.PitwallCardElevated
import com.elbevo.coach.presentation.theme.PitwallDimGray
import com.elbevo.coach.presentation.theme.PitwallGray
import com.elbevo.coach.presentation.theme.PitwallWhite
import com.elbevo.coach.presentation.theme.RacingAmber
import com.elbevo.coach.presentation.theme.RacingGreen
import com.elbevo.coach.presentation.theme.RacingRed

/**
 * Which state is shown is decided by the view model and where the user goes next by the caller.
 * The only input the caller passes in is pickingForTeam, which changes the title and hides the
 * live-mode footer; both pilot lists report a tap as a class and participant pair through
 * onPilotSelected.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PilotSelectionScreen(
    viewModel: PilotSelectionViewModel,
    onPilotSelected: (RaceClass, Participant) -> Unit,
    onFollowOnly: () -> Unit,
    onBack: () -> Unit,
    /**
     * Quando true, a tela foi aberta só para trocar o piloto: esconde o botão
     * "MODO LIVE" em LiveNow.
     */
    pickingForTeam: Boolean = false
) {
    // Each collectAsState subscribes for as long as the screen is composed, and any new emission
    // recomposes the whole Scaffold, including the isFav and followedCount values derived below.
    val uiState by viewModel.uiState.collectAsState()
    val favorites by viewModel.favorites.collectAsState()
    val followState by viewModel.followState.collectAsState()
    // The query is kept twice: the State object is handed to PilotSearchItem, and the plain string
    // unwrapped on the next line feeds filterPilots.
    val pilotSearchQueryState = viewModel.pilotSearchQuery.collectAsState()
    val pilotSearchQuery by pilotSearchQueryState
    // Favourite when the trimmed name matches a favourite's name ignoring case, or the trimmed
    // transponder matches exactly; blank fields never match.
    fun isFav(pilot: Participant): Boolean = favorites.any { fav ->
        (pilot.name.isNotBlank() && fav.name.equals(pilot.name.trim(), ignoreCase = true)) ||
            (pilot.transponder.isNotBlank() && fav.transponder == pilot.transponder.trim())
    }
    // Followed pilots; bare keys (older settings without pilots) count one each. 0: nothing followed.
    val followedCount = followState.followedPilots.size.takeIf { it > 0 } ?: followState.followedKeys.size

    // From a class's pilot list the back arrow steps back to the classes; in every other state it
    // calls onBack and leaves the screen. pickingForTeam overrides the title in every state.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = if (pickingForTeam) "Mudar Piloto"
                        else when (uiState) {
                            is PilotSelectionUiState.LiveNow -> "Live"
                            is PilotSelectionUiState.ClassSelection -> "Pilot Select"
                            is PilotSelectionUiState.PilotSelection -> (uiState as PilotSelectionUiState.PilotSelection).selectedClass.name
                            else -> "Telemetria"
                        },
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = (-0.5).sp
                    )
                },
                navigationIcon = {
                    IconButton(onClick = if (uiState is PilotSelectionUiState.PilotSelection) viewModel::backToClasses else onBack) {
                        // The click target on the IconButton above is picked again on each
                        // recomposition. After backToClasses moves uiState out of PilotSelection,
                        // the same arrow starts calling onBack.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = PitwallBlack,
                    titleContentColor = PitwallWhite,
                    navigationIconContentColor = PitwallGray
                )
            )
        },
        containerColor = PitwallBlack
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(PitwallBlack)
        ) {
            // Binding uiState to a local val makes the smart casts in each branch work; a
            // delegated property cannot be smart-cast, which is why the title above needs an
            // explicit cast.
            when (val state = uiState) {
                is PilotSelectionUiState.Loading -> CircularProgressIndicator(
                    color = RacingGreen,
                    modifier = Modifier.align(Alignment.Center)
                )

                is PilotSelectionUiState.Error -> Text(
                    text = state.message,
                    color = RacingRed,
                    modifier = Modifier.align(Alignment.Center)
                )

                is PilotSelectionUiState.LiveNow -> {
                    // Items appear in the order they are added: header, search field, one card per
                    // filtered pilot, the browse-classes entry, then the footer.
                    LazyColumn(
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        modifier = Modifier.fillMaxSize()
                    ) {
                        // The header is an ordinary lazy item, so it scrolls away with the list
                        // instead of staying pinned.
                        item {
                            // Cabeçalho: rótulo "SEGUIR" e botão para seguir pilotos.
                            Column(modifier = Modifier.fillMaxWidth()) {
                                Text(
                                    "SEGUIR",
                                    color = PitwallDimGray,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                    letterSpacing = 2.sp
                                )
                                // weight(1f) gives the count text all the leftover width, which
                                // pushes the button to the right edge; maxLines = 1 keeps a long
                                // count from wrapping under it.
                                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                    // The count uses the unfiltered state.pilots, so a search does
                                    // not change it. With 24 pilots and a query that matches 3,
                                    // the label still reads "24 pilotos".
                                    Text(
                                        "${state.pilots.size} pilotos",
                                        modifier = Modifier.weight(1f),
                                        color = PitwallDimGray,
                                        fontSize = 11.sp,
                                        maxLines = 1
                                    )
                                    // Enabled only while nothing is followed. Once any pilot is
                                    // ticked, the button turns into a disabled counter of followed
                                    // pilots. On click, the view model goes back to the class
                                    // list before onFollowOnly.
                                    Button(
                                        onClick = { viewModel.browseClasses(); onFollowOnly() },
                                        colors = ButtonDefaults.buttonColors(containerColor = RacingGreen, contentColor = PitwallBlack),
                                        shape = RoundedCornerShape(8.dp),
                                        enabled = followedCount == 0,
                                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp),
                                        modifier = Modifier.height(30.dp)
                                    ) {
                                        // With 3 pilots followed, the disabled button reads "3";
                                        // it reads "Seguir" only while followedCount is 0.
                                        Text(
                                            if (followedCount == 0) "Seguir" else "$followedCount",
                                            fontSize = 10.5.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                            }
                        }
                        // Lista de pilotos do evento, filtrada pela busca.
                        val filteredPilots = viewModel.filterPilots(state.pilots, pilotSearchQuery)
                        // The search item is built outside the item block and run through
                        // with(searchItem) { invoke() }. It receives the query State, not the
                        // string, so it reads the current value itself.
                        val searchItem = PilotSearchItem(viewModel, pilotSearchQueryState)
                        item { with(searchItem) { invoke() } }
                        // Every pilot on track shares the live entry's state.raceClass.
                        items(
                            filteredPilots.size,
                            contentType = PilotItemsContentTypeFunction(PilotItemsNullKey, filteredPilots)
                        ) { index ->
                            val pi = filteredPilots[index]
                            // Here the card shows the follow checkbox, and its ticked state comes
                            // from followState.follows(pi). The remember keys keep each handler
                            // instance across recompositions, but a new LiveNow state or a new
                            // onPilotSelected rebuilds the click handler.
                            PilotCard(
                                participant = pi,
                                isFavorite = isFav(pi),
                                showFollowCheckbox = true,
                                isFollowSelected = followState.follows(pi),
                                onFollowToggle = { viewModel.toggleFollowedPilot(pi) },
                                onFavToggle = remember(viewModel, pi) { ToggleFavoriteClick(viewModel, pi) },
                                onClick = remember(onPilotSelected, state, pi) { LiveNowPilotClick(onPilotSelected, state, pi) }
                            )
                        }
                        // "My pilot is not in this heat": the event's classes instead.
                        val browseItem = PilotSelectionBrowseClassesItem(pickingForTeam, viewModel)
                        // The browse entry receives pickingForTeam as well as the view model, so
                        // it can behave differently when the screen is only changing the pilot.
                        item { with(browseItem) { invoke() } }
                        // Rodapé: botão "MODO LIVE", escondido em pickingForTeam.
                        item {
                            // When pickingForTeam is set, the footer item still exists in the list
                            // but draws nothing.
                            if (!pickingForTeam) {
                                // The spacer adds a gap above the button on top of the list's 6dp
                                // item spacing.
                                Spacer(Modifier.height(8.dp))
                                // Live mode without an own pilot: the live timing of the whole
                                // heat, the same way as following only.
                                Button(
                                    onClick = onFollowOnly,
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = RacingGreen,
                                        contentColor = PitwallBlack
                                    ),
                                    shape = RoundedCornerShape(10.dp),
                                    modifier = Modifier.fillMaxWidth().height(48.dp)
                                ) {
                                    // Black weight and wide letter spacing make this label stand
                                    // apart from the smaller "Seguir" header button.
                                    Text(
                                        "MODO LIVE",
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Black,
                                        letterSpacing = 1.5.sp
                                    )
                                }
                            }
                        }
                    }
                }

                is PilotSelectionUiState.ClassSelection -> {
                    // An empty class list shows a centred hint instead of an empty scrollable
                    // list.
                    if (state.classes.isEmpty()) {
                        EmptyHint(
                            title = "Sem classes publicadas",
                            message = "O organizador ainda não abriu as classes deste evento",
                            modifier = Modifier.align(Alignment.Center)
                        )
                    } else {
                        // Class cards are spaced 8dp apart, slightly wider than the 6dp used
                        // between pilot cards.
                        LazyColumn(
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            modifier = Modifier.fillMaxSize()
                        ) {
                            // The list is read once into a local, so the count passed to items and
                            // the lookups made by classItem use the same list.
                            val classes = state.classes
                            // classItem is built once for this content run and invoked with each
                            // index, so the per-row lambda stays small.
                            val classItem = ClassItemsContent(classes, viewModel)
                            items(
                                classes.size,
                                contentType = ClassItemsContentTypeFunction(ClassItemsNullKey, classes)
                            ) { index -> with(classItem) { invoke(index) } }
                        }
                    }
                }

                is PilotSelectionUiState.PilotSelection -> {
                    // This check uses the unfiltered list, so the hint appears only when the class
                    // has no entries at all. A search that matches nobody keeps the search field
                    // and shows "Nenhum piloto encontrado" instead, so the query can still be
                    // cleared.
                    if (state.pilots.isEmpty()) {
                        EmptyHint(
                            title = "Sem inscritos",
                            message = "A lista de pilotos aparece quando houver inscrições",
                            modifier = Modifier.align(Alignment.Center)
                        )
                    } else {
                        // The filter runs on each recomposition of this branch, before the list is
                        // built. Typing therefore re-filters the class's pilots on every
                        // keystroke.
                        val filteredPilots = viewModel.filterPilots(state.pilots, pilotSearchQuery)
                        LazyColumn(
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            modifier = Modifier.fillMaxSize()
                        ) {
                            val searchItem = PilotSearchItem(viewModel, pilotSearchQueryState)
                            item { with(searchItem) { invoke() } }
                            // The "not found" row goes right under the search field. With zero
                            // matches, the items call below adds no rows.
                            if (filteredPilots.isEmpty()) {
                                item {
                                    Text(
                                        "Nenhum piloto encontrado",
                                        color = PitwallGray,
                                        fontSize = 11.sp,
                                        modifier = Modifier.fillMaxWidth().padding(top = 24.dp)
                                    )
                                }
                            }
                            // The follow arguments are left at their defaults, so the checkbox is
                            // hidden and toggling does nothing. A tap goes through
                            // PilotSelectClick instead of the live list's LiveNowPilotClick.
                            items(
                                filteredPilots.size,
                                contentType = PilotItemsContentTypeFunction(PilotItemsNullKey, filteredPilots)
                            ) { index ->
                                val pi = filteredPilots[index]
                                // Sem checkbox de seguir nesta lista.
                                PilotCard(
                                    participant = pi,
                                    isFavorite = isFav(pi),
                                    onFavToggle = remember(viewModel, pi) { ToggleFavoriteClick(viewModel, pi) },
                                    onClick = remember(onPilotSelected, state, pi) { PilotSelectClick(onPilotSelected, state, pi) }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The whole card is clickable and carries an amber stripe along its left edge. The class name
 * fills the width and the action label sits at the right end.
 */
@Composable
internal fun ClassCard(raceClass: RaceClass, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = PitwallCard)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().drawBehind {
                // drawBehind comes before padding, so it gets the full row size and the stripe
                // spans the card's whole height. The stroke is centred on x = 0, so half of its
                // 4dp width lies left of the row's edge.
                drawLine(RacingAmber, Offset(0f, 0f), Offset(0f, size.height), 4.dp.toPx())
            }.padding(20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the class name take all the free width, which keeps the label at the
            // right end.
            Text(
                raceClass.name,
                color = PitwallWhite,
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp,
                modifier = Modifier.weight(1f)
            )
            Text(
                t("selecao.selecionar"),
                color = RacingGreen,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp
            )
        }
    }
}

/**
 * The follow parameters have defaults, so the class list can leave them out. The row shows an
 * optional checkbox, the number badge, the name and club column, the transponder and the favourite
 * star, in that order.
 */
@Composable
private fun PilotCard(
    participant: Participant,
    isFavorite: Boolean,
    showFollowCheckbox: Boolean = false,
    isFollowSelected: Boolean = false,
    onFollowToggle: () -> Unit = {},
    onFavToggle: () -> Unit,
    onClick: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = PitwallCard)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Checkbox de seleção para o modo seguir múltiplo
            if (showFollowCheckbox) {
                // onCheckedChange ignores the new value and only asks for a toggle. The box
                // changes only when the caller passes a new isFollowSelected.
                Checkbox(
                    checked = isFollowSelected,
                    onCheckedChange = { onFollowToggle() },
                    colors = CheckboxDefaults.colors(
                        checkedColor = RacingGreen,
                        uncheckedColor = PitwallDimGray,
                        checkmarkColor = PitwallBlack
                    )
                )
                // This spacer sits inside the if, so cards without a checkbox start directly with
                // the number badge.
                Spacer(Modifier.width(6.dp))
            }
            // Número de corrida
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(PitwallCardElevated, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center
            ) {
                // carNumber is shown as given inside a fixed 36dp box; the monospace font keeps
                // the digit widths equal from card to card.
                Text(
                    participant.carNumber,
                    color = RacingAmber,
                    fontWeight = FontWeight.Black,
                    fontSize = 14.sp,
                    fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace
                )
            }

            // The gap separates the number badge from the name column.
            Spacer(Modifier.width(12.dp))

            // Nome + clube
            Column(modifier = Modifier.weight(1f)) {
                // The name has no maxLines, so a long name wraps inside the weighted column
                // instead of pushing the transponder or star off the row.
                Text(
                    participant.name,
                    color = PitwallWhite,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 15.sp
                )
                // A blank club adds no second line, so the name stands alone in the column.
                if (participant.club.isNotBlank()) {
                    Text(
                        participant.club,
                        color = PitwallDimGray,
                        fontSize = 12.sp
                    )
                }
            }

            // Transponder, exceto IDs internos ("ev-uid-")
            if (participant.transponder.isNotBlank() &&
                !participant.transponder.startsWith("ev-uid-")) {
                // The transponder is shown untrimmed. Blank values and values with the "ev-uid-"
                // prefix add nothing to the row.
                Text(
                    participant.transponder,
                    color = PitwallDimGray,
                    fontSize = 11.sp,
                    fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace
                )
            }

            // This spacer is added whether or not a transponder is shown, so the star keeps the
            // same gap from whatever comes before it.
            Spacer(Modifier.width(8.dp))

            // Favorito
            IconButton(onClick = onFavToggle, modifier = Modifier.size(36.dp)) {
                // The star is filled and amber only when the caller passes isFavorite; the card
                // does not work this out itself.
                Icon(
                    if (isFavorite) Icons.Default.Star else Icons.Default.StarBorder,
                    contentDescription = "Favorito",
                    tint = if (isFavorite) RacingAmber else PitwallDimGray,
                    modifier = Modifier.size(20.dp)
                )
            }
        }
    }
}

/**
 * A controlled field: it always shows the query it is given and passes each edit to onQueryChange.
 * The visible text changes only when the caller sends a new query back.
 */
@Composable
internal fun PilotSearchField(query: String, onQueryChange: (String) -> Unit) {
    // singleLine keeps the field one line high, so pressing enter does not add a line break to the
    // query.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        label = { Text("Buscar por nº, código ou nome", fontSize = 11.sp) },
        leadingIcon = { Icon(Icons.Default.Search, null, tint = PitwallGray, modifier = Modifier.size(18.dp)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * A title and a message stacked and centred horizontally, used when a class has no entries or an
 * event has no classes.
 */
@Composable
private fun EmptyHint(title: String, message: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first and padding is added after it, so an align passed in
    // places the padded block as a whole.
    Column(
        modifier = modifier.padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            title,
            color = PitwallGray,
            fontWeight = FontWeight.Bold,
            fontSize = 15.sp
        )
        // Only the message is centre-aligned as text, because it can run to several lines.
        Text(
            message,
            color = PitwallDimGray,
            fontSize = 12.sp,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center
        )
    }
}
