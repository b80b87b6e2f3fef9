/*
 * Renders an organizers directory from two view model flows, a list state and a detail state. On
 * every recomposition OrganizersScreen shows either the list or the detail, depending on whether
 * the detail state is Idle. The list drives the view model through loadOrganizers, setSort,
 * toggleCountry, loadMore and openDetail, and reads sort, countries and selected countries back as
 * separate flows. The detail pane only reads state and passes tapped events out through
 * onOpenEvent. DetailCard and DetailRow are the shared card and label-value pieces for the detail
 * blocks.
 */
package com.elbevo.coach.presentation.organizers

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elbevo.coach.data.remote.OrganizerCard
import com.elbevo.coach.data.remote.OrganizerDetail
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.pitwallBlack
import com.elbevo.coach.presentation.theme.pitwallCard
import com.elbevo.coach.presentation.theme.pitwallDimGray
import com.elbevo.coach.presentation.theme.pitwallDivider
import com.elbevo.coach.presentation.theme.pitwallGray
import com.elbevo.coach.presentation.theme.pitwallWhite
import com.elbevo.coach.presentation.theme.racingAmber
import com.elbevo.coach.presentation.theme.racingRed

/**
 * The organizers directory: search, sort, country filter and paging over the list, and an
 * organizer's detail (info, contacts, championships, events). Tapping one of its events hands the
 * event id to onOpenEvent.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrganizersScreen(
    viewModel: OrganizersViewModel,
    onBack: () -> Unit,
    onOpenEvent: (String) -> Unit,
) {
    // uiState feeds only the list and detailState only the detail pane. Both are collected here
    // because the top bar's title and back arrow depend on the detail state no matter which pane
    // is showing.
    val uiState by viewModel.uiState.collectAsState()
    val detailState by viewModel.detailState.collectAsState()
    // Any detail state other than Idle takes over the screen; back then closes the detail first.
    val showingDetail = detailState !is OrganizerDetailState.Idle

    // The title shows the organizer's name only once the detail reaches Success. While it is
    // Loading or Error, the safe cast yields null and the bar falls back to the translated
    // directory title.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = (detailState as? OrganizerDetailState.Success)?.detail?.name
                            ?: t("organizadores.titulo"),
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 18.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = { if (showingDetail) viewModel.closeDetail() else onBack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = t("comum.voltar"))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = pitwallBlack,
                    titleContentColor = pitwallWhite,
                    navigationIconContentColor = pitwallGray,
                ),
            )
        },
        containerColor = pitwallBlack,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).background(pitwallBlack)) {
            // While the detail is shown, the list leaves composition, so its remembered query and
            // sort-menu flag are dropped. The search field is empty again after closing the
            // detail, while sort and country selection, held in the view model, carry over.
            if (showingDetail) OrganizerDetailContent(detailState, onOpenEvent)
            else OrganizersList(uiState, viewModel)
        }
    }
}

/**
 * Draws the search row, the optional country chips and the body for the current list state. Only
 * the typed query and the sort menu's open flag live here; everything else is read from or sent to
 * the view model.
 */
@Composable
private fun OrganizersList(state: OrganizersUiState, viewModel: OrganizersViewModel) {
    // The typed text stays local; only the search action or button loads with it.
    var query by remember { mutableStateOf("") }
    // Opened by the sort button; both dismissing the menu and picking an option set it back to
    // false.
    var sortExpanded by remember { mutableStateOf(false) }
    val sort by viewModel.sort.collectAsState()
    val countries by viewModel.countries.collectAsState()
    // Chip selection comes from the view model rather than local state, so it is not reset when
    // the list leaves composition.
    val selectedCountryIds by viewModel.selectedCountryIds.collectAsState()

    Column(Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f lets the field take whatever width the two icon buttons leave, so the
            // buttons keep their size. ImeAction.Search gives the keyboard a search key whose
            // handler makes the same loadOrganizers(query) call as the button.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text(t("organizadores.pesquisar_organizador"), color = pitwallDimGray) },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = pitwallDimGray) },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = pitwallWhite,
                    unfocusedTextColor = pitwallWhite,
                    focusedBorderColor = racingAmber,
                    unfocusedBorderColor = pitwallDivider,
                    focusedContainerColor = pitwallCard,
                    unfocusedContainerColor = pitwallCard,
                ),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { viewModel.loadOrganizers(query) }),
            )
            IconButton(onClick = { viewModel.loadOrganizers(query) }) {
                Icon(Icons.Default.Search, contentDescription = t("comum.pesquisar"), tint = racingAmber)
            }
            Box {
                IconButton(onClick = { sortExpanded = true }) {
                    // The content description is the translated label of the active sort, so it
                    // announces the current order rather than the action of opening the menu.
                    Icon(Icons.Default.SwapVert, contentDescription = t(sort.chave), tint = pitwallGray)
                }
                DropdownMenu(
                    expanded = sortExpanded,
                    onDismissRequest = { sortExpanded = false },
                    containerColor = pitwallCard,
                ) {
                    // All OrganizerSort entries are listed in declaration order, with the active
                    // one tinted amber. Picking any entry, including the active one, calls setSort
                    // and closes the menu.
                    OrganizerSort.entries.forEach { option ->
                        DropdownMenuItem(
                            text = { Text(t(option.chave), color = if (option == sort) racingAmber else pitwallWhite) },
                            onClick = {
                                viewModel.setSort(option)
                                sortExpanded = false
                            },
                        )
                    }
                }
            }
        }
        // Country filter: one chip per country; a tap toggles it and reloads from page 0.
        if (countries.isNotEmpty()) {
            // The chip row scrolls sideways instead of wrapping, so any number of countries stays
            // on a single line.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A chip's selected look follows selectedCountryIds, so it changes only after the
                // view model emits a new set in response to toggleCountry.
                countries.forEach { country ->
                    FilterChip(
                        selected = country.id in selectedCountryIds,
                        onClick = { viewModel.toggleCountry(country.id) },
                        label = { Text(country.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = pitwallCard,
                            labelColor = pitwallGray,
                            selectedContainerColor = racingAmber.copy(alpha = 0.2f),
                            selectedLabelColor = racingAmber,
                        ),
                    )
                }
            }
        }

        // The search row and chips stay above the body in all three states, so a new search or
        // filter can be started while loading or after an error.
        when (state) {
            is OrganizersUiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = racingAmber)
            }
            is OrganizersUiState.Error -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(t("campeonato.erro_ligacao"), color = racingRed, fontWeight = FontWeight.Bold)
                    Text(state.message, color = pitwallDimGray, fontSize = 12.sp)
                    Spacer(Modifier.height(16.dp))
                    // Retry reuses whatever is in the field at the moment of the tap, which need
                    // not be the text of the search that failed.
                    OutlinedButton(onClick = { viewModel.loadOrganizers(query) }) {
                        Text(t("campeonato.tentar_novamente"), color = racingAmber)
                    }
                }
            }
            is OrganizersUiState.Success -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // An empty result still renders as Success. The no-results line is added as an
                // item, and the load-more button below can still appear if hasMore is true.
                if (state.organizers.isEmpty()) {
                    item { Text(t("comum.sem_resultados"), color = pitwallDimGray, modifier = Modifier.padding(24.dp)) }
                }
                // openDetail receives only the organizerId. The screen switches to the detail once
                // the view model moves detailState away from Idle.
                items(state.organizers) { organizer ->
                    OrganizerItem(organizer) { viewModel.openDetail(organizer.organizerId) }
                }
                // The load-more button is the last item, so it comes into view only after
                // scrolling past the loaded organizers. loadMore takes no query, so paging relies
                // on whatever query, sort and countries the view model holds.
                if (state.hasMore) {
                    item {
                        Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                            OutlinedButton(
                                onClick = viewModel::loadMore,
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = racingAmber),
                            ) { Text(t("comum.carregar_mais")) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * One tappable organizer card, with name and location on the left and the event count on the
 * right.
 */
@Composable
private fun OrganizerItem(organizer: OrganizerCard, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = pitwallCard),
    ) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the text column the width the counter leaves, so a long name wraps
            // to two lines and then ellipsizes instead of pushing the counter out.
            Column(Modifier.weight(1f)) {
                Text(organizer.name, color = pitwallWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Blank parts are dropped before joining. City "Porto" with a blank country gives
                // "Porto", both present gives "Porto, Portugal", and both blank gives an empty
                // string that hides the line.
                val place = listOf(organizer.city, organizer.country).filter { it.isNotBlank() }.joinToString(", ")
                if (place.isNotEmpty()) Text(place, color = pitwallGray, fontSize = 12.sp, maxLines = 1)
            }
            Text(t("organizadores.contador_eventos", organizer.eventsCount), color = racingAmber, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Chooses the detail body for each detail state. Idle draws nothing, although OrganizersScreen
 * calls this only when the state is not Idle.
 */
@Composable
private fun OrganizerDetailContent(state: OrganizerDetailState, onOpenEvent: (String) -> Unit) {
    when (state) {
        is OrganizerDetailState.Idle -> Unit
        is OrganizerDetailState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = racingAmber)
        }
        is OrganizerDetailState.Error -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            // The detail error has no retry button; leaving goes through the back arrow, which
            // calls closeDetail while the detail is showing.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(t("organizadores.dialogo_detalhe_erro"), color = racingRed, fontWeight = FontWeight.Bold)
                Text(state.message, color = pitwallDimGray, fontSize = 12.sp)
            }
        }
        is OrganizerDetailState.Success -> {
            val detail: OrganizerDetail = state.detail
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The info block always gets an item. The contacts and championships blocks are
                // added only when their lists are non-empty, so an organizer without them shows no
                // empty cards. Each block is built from the detail and then called with the item
                // scope.
                item { OrganizerInfoItem(detail)(this) }
                if (detail.contacts.isNotEmpty()) item { OrganizerContactsItem(detail)(this) }
                if (detail.championships.isNotEmpty()) item { OrganizerChampionshipsItem(detail)(this) }
                // The events heading is a separate item added only when there is at least one
                // event. For an empty list, items(detail.events) below adds nothing, so neither
                // heading nor rows appear.
                if (detail.events.isNotEmpty()) {
                    item {
                        Text(t("organizadores.eventos_2"), color = racingAmber, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
                    }
                }
                // remember, keyed on onOpenEvent and the event, keeps one click object per row
                // across recompositions and builds a new one only when either key changes.
                items(detail.events) { event ->
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .background(pitwallCard, RoundedCornerShape(10.dp))
                            .clickable(onClick = remember(onOpenEvent, event) { OrganizerEventClickAction(onOpenEvent, event) })
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A fixed 84dp monospace column lines up the dates across rows whatever
                        // the name lengths. event.date is shown as given, with no parsing.
                        Text(event.date, color = racingAmber, fontSize = 11.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.width(84.dp))
                        Column(Modifier.weight(1f)) {
                            Text(event.name, color = pitwallWhite, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            // A blank city, including whitespace only, is skipped, leaving just
                            // the date and name in the row.
                            if (event.city.isNotBlank()) Text(event.city, color = pitwallGray, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }
}

/** A titled card for one block of the organizer's detail. */
@Composable
internal fun DetailCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Uses the same shape and color as the list's organizer cards, so the detail blocks match the
    // directory.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = pitwallCard),
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(title, color = racingAmber, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
            Spacer(Modifier.height(6.dp))
            // content runs with the Column as its receiver, so whatever it emits stacks under the
            // title after the 6dp spacer.
            content()
        }
    }
}

/** One labelled value of the organizer's info; a blank value is left out. */
@Composable
internal fun DetailRow(label: String, value: String) {
    // The early return composes nothing at all, so callers can pass every field and blank ones
    // leave no empty row or padding behind.
    if (value.isBlank()) return
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        // A fixed 110dp label column lines up the values of consecutive rows. The value takes the
        // remaining width and wraps, because no line limit is set.
        Text(label, color = pitwallDimGray, fontSize = 12.sp, modifier = Modifier.width(110.dp))
        Text(value, color = pitwallWhite, fontSize = 13.sp, modifier = Modifier.weight(1f))
    }
}
