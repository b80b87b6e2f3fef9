/*
 * Builds the events list screen: a top bar with the title, the live connection state and any
 * active search, then a search row with a sort menu, a country filter row with a refresh button, a
 * four-way section selector, and a pull-to-refresh area whose body is drawn by
 * EventsScreenBoxContent. View-model flows are collected as Compose state, and user actions go
 * back as view-model calls such as loadEvents, setSort, toggleCountry and selectSection. The
 * search text is held only on this screen and is handed down as a MutableState. EventItem draws
 * one event card, and sectionColor and onSectionColor give each section's pill colours.
 */
package com.elbevo.coach.presentation.events

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elbevo.coach.data.remote.CountryOption
import com.elbevo.coach.data.remote.EventCard
import com.elbevo.coach.data.remote.EventIds
import com.elbevo.coach.data.remote.EventSource
import com.elbevo.coach.data.remote.ElbeVoParsers
import com.elbevo.coach.data.repository.ConnectionState
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.PitwallBlack
import com.elbevo.coach.presentation.theme.PitwallCard
import com.elbevo.coach.presentation.theme.PitwallCardElevated
import com.elbevo.coach.presentation.theme.PitwallDimGray
import com.elbevo.coach.presentation.theme.PitwallDivider
import com.elbevo.coach.presentation.theme.PitwallGray
import com.elbevo.coach.presentation.theme.PitwallSurface
import com.elbevo.coach.presentation.theme.PitwallWhite
import com.elbevo.coach.presentation.theme.RacingAmber
import com.elbevo.coach.presentation.theme.RacingCyan
import com.elbevo.coach.presentation.theme.RacingGreen
import com.elbevo.coach.presentation.theme.RacingRed
import com.elbevo.coach.presentation.theme.StatusLive

/**
 * Top-level events screen. onGoLive defaults to onEventSelected, so a caller that passes only one
 * navigation callback gets the same handling for both paths. The trophy and star actions only call
 * onChampionships and onOrganizers, which default to doing nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EventsScreen(
    viewModel: EventsViewModel,
    onEventSelected: (EventCard) -> Unit,
    onGoLive: (EventCard) -> Unit = onEventSelected,
    onChampionships: () -> Unit = {},
    onOrganizers: () -> Unit = {}
) {
    // The State holders are kept alongside their delegated values so they can be handed to
    // EventsScreenBoxContent as holders. favoriteIdsState is never read here, so a change to
    // favourites is only read where that child reads it. uiState and selectedSection are also read
    // in this function.
    val uiStateState = viewModel.uiState.collectAsState()
    val uiState by uiStateState
    val selectedSectionState = viewModel.selectedSection.collectAsState()
    val selectedSection by selectedSectionState
    val favoriteIdsState = viewModel.favoriteEventIds.collectAsState()
    val countries by viewModel.countries.collectAsState()
    val selectedCountryIds by viewModel.selectedCountryIds.collectAsState()
    val sort by viewModel.sort.collectAsState()
    // The search text is local to this screen and is not stored in the view model. Typing alone
    // never reloads. Only the keyboard Search action, the search button and pull-to-refresh send
    // it to loadEvents.
    val searchQueryState = remember { mutableStateOf("") }
    var searchQuery by searchQueryState
    var showSortMenu by remember { mutableStateOf(false) }
    var showCountrySheet by remember { mutableStateOf(false) }

    // The sheet is composed only while the flag is true. Dismissing only lowers the flag, while
    // toggles and clear go straight to the view model, so the chosen countries stay after the
    // sheet closes. The sheet's own search text is remembered inside it and starts empty each time
    // it opens.
    if (showCountrySheet) {
        CountryFilterSheet(
            countries = countries,
            selectedIds = selectedCountryIds,
            onToggle = viewModel::toggleCountry,
            onClear = viewModel::clearCountries,
            onDismiss = { showCountrySheet = false }
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { TopBarTitle(viewModel, searchQuery) },
                actions = {
                    IconButton(onClick = onChampionships) {
                        Icon(Icons.Default.EmojiEvents, contentDescription = "Campeonatos")
                    }
                    IconButton(onClick = onOrganizers) {
                        Icon(
                            Icons.Default.Star,
                            contentDescription = "Organizadores",
                            tint = RacingAmber
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = PitwallBlack
                )
            )
        },
        containerColor = PitwallBlack
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(PitwallBlack)
        ) {
            // Busca
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // onValueChange only updates the local text. The IME Search action passes the
                // current text to loadEvents, which is the same call the button beside it makes.
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text(t("eventos.pesquisar_evento"), color = PitwallDimGray) },
                    leadingIcon = { Icon(Icons.Default.Search, null, tint = RacingGreen) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = {
                        viewModel.loadEvents(searchQuery)
                    }),
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = PitwallWhite,
                        unfocusedTextColor = PitwallWhite,
                        focusedContainerColor = PitwallCard,
                        unfocusedContainerColor = PitwallCard,
                        cursorColor = RacingGreen,
                        focusedBorderColor = RacingGreen,
                        unfocusedBorderColor = PitwallDivider
                    )
                )
                // Square 52 dp button that reloads with whatever is typed, matching the keyboard's
                // Search action.
                FilledIconButton(
                    onClick = { viewModel.loadEvents(searchQuery) },
                    modifier = Modifier.size(52.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = RacingGreen,
                        contentColor = PitwallBlack
                    )
                ) { Icon(Icons.Default.Search, t("comum.pesquisar")) }

                // Ordenar
                Box(contentAlignment = Alignment.TopStart) {
                    // The button and the DropdownMenu share this Box, so the menu opens anchored
                    // at the button. The button only raises showSortMenu.
                    FilledIconButton(
                        onClick = { showSortMenu = true },
                        modifier = Modifier.size(52.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = IconButtonDefaults.filledIconButtonColors(
                            containerColor = PitwallCardElevated,
                            contentColor = PitwallGray
                        )
                    ) { Icon(Icons.Default.SwapVert, t("eventos.ordenar")) }
                    DropdownMenu(
                        expanded = showSortMenu,
                        onDismissRequest = { showSortMenu = false },
                        containerColor = PitwallCard
                    ) {
                        // Lists every EventSort entry. The entry equal to the collected sort is
                        // drawn green. Picking an entry calls setSort and closes the menu in the
                        // same click, so no second tap is needed.
                        EventSort.entries.forEach { option ->
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        t(option.chave),
                                        color = if (option == sort) RacingGreen else PitwallWhite
                                    )
                                },
                                onClick = {
                                    viewModel.setSort(option)
                                    showSortMenu = false
                                }
                            )
                        }
                    }
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Main country chip. A tap first calls garantirPaises on the view model and then
                // raises the flag that composes CountryFilterSheet. It is grey with no selection
                // and green once any id is picked, and its label comes from
                // selectedCountriesLabel.
                AssistChip(
                    onClick = {
                        viewModel.garantirPaises()
                        showCountrySheet = true
                    },
                    label = { Text(selectedCountriesLabel(selectedCountryIds)) },
                    leadingIcon = { Icon(Icons.Default.Public, null) },
                    colors = AssistChipDefaults.assistChipColors(
                        containerColor = if (selectedCountryIds.isEmpty()) PitwallCard else PitwallCardElevated,
                        labelColor = if (selectedCountryIds.isEmpty()) PitwallGray else RacingGreen,
                        leadingIconContentColor = if (selectedCountryIds.isEmpty()) PitwallGray else RacingGreen
                    ),
                    border = AssistChipDefaults.assistChipBorder(
                        enabled = true,
                        borderColor = if (selectedCountryIds.isEmpty()) PitwallDivider else RacingGreen
                    )
                )
                // Shows at most three of the selected countries as removable chips, in the order
                // of the countries list. Ids that are not in that list get no chip but still count
                // in the main chip. For example, five selected ids give a count of 5 on the main
                // chip and only three chips here. Tapping a chip calls toggleCountry with its id,
                // the same call the sheet uses.
                countries
                    .filter { it.id in selectedCountryIds }
                    .take(3)
                    .forEach { country ->
                        AssistChip(
                            onClick = { viewModel.toggleCountry(country.id) },
                            label = { Text(country.name, overflow = TextOverflow.Ellipsis, maxLines = 1) },
                            trailingIcon = { Icon(Icons.Default.Close, null) },
                            colors = AssistChipDefaults.assistChipColors(
                                containerColor = PitwallCard,
                                labelColor = PitwallWhite
                            ),
                            border = AssistChipDefaults.assistChipBorder(
                                enabled = true,
                                borderColor = PitwallDivider
                            )
                        )
                    }
                // The weighted spacer takes the remaining width, which pushes the refresh button
                // to the end of the row.
                Spacer(Modifier.weight(1f))
                // The click handler is remembered per view-model instance, so it is not rebuilt on
                // each recomposition. The button is disabled while uiState is Loading, so a second
                // refresh cannot be started during a load.
                IconButton(
                    onClick = remember(viewModel) { SincronizarAction(viewModel) },
                    enabled = uiState !is EventsUiState.Loading
                ) {
                    Icon(Icons.Default.Refresh, contentDescription = t("admin.actualizar"))
                }
            }

            // Seletor de seção: pill preenchida, cor viva quando ativa,
            // cinza quando inativa.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // One pill per EventSection entry, each weighted 1f, so the four pills share the
                // row equally. The pill whose entry equals selectedSection is filled with
                // sectionColor, and the others use the card colour with grey text.
                EventSection.entries.forEach { option ->
                    val selected = option == selectedSection
                    // Background and label colours are animated, so switching sections fades both
                    // pills between their selected and unselected colours rather than jumping.
                    val background by animateColorAsState(
                        targetValue = if (selected) sectionColor(option) else PitwallCard,
                        label = t("eventos.section")
                    )
                    val labelColor by animateColorAsState(
                        targetValue = if (selected) option.onSectionColor() else PitwallGray,
                        label = t("eventos.section_text")
                    )
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(background)
                            .clickable {
                                // The search text is cleared before the section changes. The new
                                // section therefore never starts with the previous query, and the
                                // query also disappears from the top bar title.
                                searchQuery = ""
                                viewModel.selectSection(option)
                            }
                            .padding(vertical = 10.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center
                        ) {
                            // Bolinha piscante só na aba Ao vivo ativa.
                            if (option == EventSection.LIVE && selected) {
                                // The infinite transition exists only while the LIVE pill is
                                // selected, so the blinking stops as soon as another section is
                                // picked. Alpha runs from 1 down to 0.3 over 700 ms and then back,
                                // a full blink cycle of 1400 ms.
                                val liveTransition = rememberInfiniteTransition(
                                    label = t("eventos.live")
                                )
                                val dotAlpha by liveTransition.animateFloat(
                                    initialValue = 1f,
                                    targetValue = 0.3f,
                                    animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
                                    label = t("eventos.live_dot")
                                )
                                Box(
                                    modifier = Modifier
                                        .size(7.dp)
                                        .clip(CircleShape)
                                        .background(Color.White.copy(alpha = dotAlpha))
                                )
                                Spacer(Modifier.width(4.dp))
                            }
                            // Only the Favorites pill gets a heart icon. It is tinted with the
                            // animated label colour so it fades together with the text.
                            if (option == EventSection.FAVORITES) {
                                Icon(
                                    Icons.Default.Favorite,
                                    contentDescription = null,
                                    modifier = Modifier.size(12.dp),
                                    tint = labelColor
                                )
                                Spacer(Modifier.width(3.dp))
                            }
                            // Favorites uses a separate short translation key, while every other
                            // section uses its own chave key.
                            Text(
                                text = if (option == EventSection.FAVORITES)
                                    t("eventos.aba_fav_curta")
                                else
                                    t(option.chave),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                color = labelColor,
                                letterSpacing = 0.5.sp
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(4.dp))

            // Conteúdo
            PullToRefreshBox(
                isRefreshing = uiState is EventsUiState.Loading,
                onRefresh = { viewModel.loadEvents(searchQuery) },
                modifier = Modifier.fillMaxSize()
            ) {
                // Passes State holders rather than values. searchQueryState is the same
                // MutableState this screen edits, so the child can both read and change the query.
                EventsScreenBoxContent(
                    viewModel = viewModel,
                    selectedSectionState = selectedSectionState,
                    favoriteIdsState = favoriteIdsState,
                    onGoLive = onGoLive,
                    onEventSelected = onEventSelected,
                    uiStateState = uiStateState,
                    searchQueryState = searchQueryState
                )
            }
        }
    }
}

/** Title with the live-data connection state under it; an active search is shown beside it. */
@Composable
private fun TopBarTitle(viewModel: EventsViewModel, searchQuery: String) {
    // Maps each of the three connection states to a label and a colour. The when has no else
    // branch, so a new ConnectionState value will not compile until a branch is added here.
    val connection by viewModel.connectionFlow.collectAsState()
    val (label, color) = when (connection) {
        ConnectionState.CONNECTED -> t("eventos.ligado") to RacingGreen
        ConnectionState.CONNECTING -> t("eventos.a_ligar") to RacingAmber
        ConnectionState.DISCONNECTED -> t("eventos.sem_ligacao") to PitwallDimGray
    }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(t("eventos.titulo"), color = PitwallWhite, fontWeight = FontWeight.Black, fontSize = 18.sp)
            // A blank or whitespace-only query shows nothing. Otherwise the query is trimmed and
            // shown in guillemets on one line, cut with an ellipsis when it is too long.
            if (searchQuery.isNotBlank()) {
                Spacer(Modifier.width(8.dp))
                Text("«${searchQuery.trim()}»", color = PitwallGray, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(6.dp).clip(CircleShape).background(color))
            Spacer(Modifier.width(4.dp))
            Text(label, color = color, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        }
    }
}

/** The country chip's text: the plain label, or the label with the count once any is picked. */
@Composable
private fun selectedCountriesLabel(selectedIds: Set<Int>): String =
    if (selectedIds.isEmpty()) t("eventos.pais") else t("eventos.pais_contagem", selectedIds.size)

/**
 * Bottom sheet for picking countries. Its search text is local, and the filtered list is
 * recomputed only when that text or the countries list changes. Each row reports taps through
 * onToggle. The clear button calls onClear without closing the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CountryFilterSheet(
    countries: List<CountryOption>,
    selectedIds: Set<Int>,
    onToggle: (Int) -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit
) {
    var query by remember { mutableStateOf("") }
    // Every country is kept for which ElbeVoParsers.matchesTokens accepts its name against the
    // current text.
    val filtered = remember(query, countries) {
        countries.filter { ElbeVoParsers.matchesTokens(it.name, query) }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = PitwallSurface,
        contentColor = PitwallWhite
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    t("eventos.filtro_dialogo_titulo"),
                    modifier = Modifier.weight(1f),
                    color = RacingGreen,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.5.sp
                )
                TextButton(onClick = onClear) {
                    Text(t("eventos.limpar"), color = PitwallGray)
                }
            }
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(t("eventos.pesquisar_pais"), color = PitwallDimGray) },
                leadingIcon = { Icon(Icons.Default.Search, null, tint = RacingGreen) },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = PitwallWhite,
                    unfocusedTextColor = PitwallWhite,
                    focusedContainerColor = PitwallCard,
                    unfocusedContainerColor = PitwallCard,
                    focusedBorderColor = RacingGreen,
                    unfocusedBorderColor = PitwallDivider
                )
            )
            Spacer(Modifier.height(12.dp))
            // The list is capped at 420 dp high, so a long country list scrolls inside the sheet
            // instead of growing the sheet.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // The item count, keys and content types come from filtered. Each key is the
                // CountryOption id, and lazy-list keys must be unique within the list. Each row is
                // built by invoking ItemContent with the filtered list, the toggle callback and
                // the current selection, using the item scope and the index.
                items(
                    filtered.size,
                    key = KeyAtIndex({ (it as CountryOption).id }, filtered),
                    contentType = ContentTypeAtIndex(NoContentType, filtered)
                ) { index ->
                    ItemContent(filtered, onToggle, selectedIds)(this, index)
                }
            }
        }
    }
}

/**
 * Card for one event: a date block, the name and organizer with a source badge, the location line,
 * an optional live line and a favourite button. A tap on the card calls onClick. The heart button
 * handles its own taps, so pressing it calls onFavToggle and not onClick.
 */
@Composable
internal fun EventItem(
    event: EventCard,
    accentColor: Color,
    isFavorite: Boolean,
    liveLine: String? = null,
    onFavToggle: () -> Unit,
    onClick: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = PitwallCard
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                // Faixa vertical na cor de destaque, à esquerda do cartão.
                .drawBehind {
                    // Draws at x = 0 from 15% to 85% of the row height with a 3 dp stroke. For a
                    // 200 px row, that is from y = 30 to y = 170. The draw sits before the padding
                    // modifier, so it covers the row's full size and hugs the card's left edge.
                    drawLine(
                        color = accentColor,
                        start = Offset(0f, size.height * 0.15f),
                        end = Offset(0f, size.height * 0.85f),
                        strokeWidth = 3.dp.toPx()
                    )
                }
                .padding(16.dp)
        ) {
            Column(
                modifier = Modifier
                    .background(PitwallCardElevated, RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Date block: the day text in large monospace above the month, which is
                // upper-cased and drawn in the accent colour. Both are shown exactly as held in
                // the EventCard.
                Text(
                    text = event.dayFrom,
                    color = PitwallWhite,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Black,
                    fontFamily = FontFamily.Monospace
                )
                Text(
                    text = event.monthFrom.uppercase(),
                    color = accentColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    text = event.name,
                    color = PitwallWhite,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = event.organizer,
                        modifier = Modifier.weight(1f),
                        color = PitwallGray,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.width(8.dp))
                    SourceChip(event)
                }
                Spacer(Modifier.height(6.dp))
                // Blank parts are dropped before joining. A blank location with the country
                // "Portugal" shows just "Portugal", two non-blank parts show "location, country",
                // and two blank parts show empty text.
                Text(
                    text = listOf(event.location, event.country)
                        .filter { it.isNotBlank() }
                        .joinToString(", "),
                    color = PitwallDimGray,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A non-null liveLine is passed as the argument to the eventos.transmitir string
                // and drawn in the live colour. A null value hides both the line and its spacer.
                if (liveLine != null) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = t("eventos.transmitir", liveLine),
                        color = StatusLive,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 0.5.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            IconButton(
                onClick = onFavToggle,
                modifier = Modifier.size(36.dp)
            ) {
                // FavoriteIcon picks the icon from isFavorite. This card does not keep favourite
                // state itself and relies on the caller to pass the new value after onFavToggle.
                FavoriteIcon(isFavorite)
            }
        }
    }
}

/**
 * Badge com a origem do evento — só é exibido para eventos EverLaps e LiveRC.
 */
@Composable
private fun SourceChip(event: EventCard) {
    val source = EventIds.sourceOf(event.eventId)
    if (source == EventSource.EVERLAPS || source == EventSource.LIVERC) {
        // Only EVERLAPS and LIVERC pass the check above, so the else branch here always means
        // LIVERC. The badge labels are fixed text and are not translated.
        val (label, color) = when (source) {
            EventSource.EVERLAPS -> "EVERLAPS" to RacingAmber
            else -> "LIVERC" to RacingCyan
        }
        Text(
            text = label,
            modifier = Modifier
                .background(PitwallCardElevated, RoundedCornerShape(4.dp))
                .padding(horizontal = 6.dp, vertical = 2.dp),
            fontSize = 9.sp,
            fontWeight = FontWeight.Black,
            color = color,
            letterSpacing = 1.sp
        )
    }
}

/**
 * Fill colour of a selected section pill. The when covers all four sections with no else, so a new
 * EventSection entry will not compile until it gets a colour here.
 */
internal fun sectionColor(section: EventSection): Color = when (section) {
    EventSection.FAVORITES -> RacingRed
    EventSection.LIVE -> StatusLive
    EventSection.UPCOMING -> RacingAmber
    EventSection.ARCHIVE -> PitwallGray
}

/**
 * Text and icon colour on a selected pill: white on the Favorites and Live fills, and black on the
 * Upcoming and Archive fills. Unselected pills use grey instead.
 */
private fun EventSection.onSectionColor(): Color = when (this) {
    EventSection.FAVORITES -> Color.White
    EventSection.LIVE -> Color.White
    EventSection.UPCOMING -> PitwallBlack
    EventSection.ARCHIVE -> PitwallBlack
}
