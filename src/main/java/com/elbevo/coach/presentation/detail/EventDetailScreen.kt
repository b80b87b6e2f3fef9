/*
 * Draws the detail screen for one event: a top bar, a pulsing live button, a date, place and
 * organiser strip, a row of class chips and six tabs whose content comes from the view model. Each
 * screen value is a StateFlow on EventDetailViewModel, collected as Compose state, so any new
 * emission recomposes the parts that read it. uiState picks between a spinner, an error panel with
 * a reload action, and the chips and tabs. The tab index lives only in this composable, and every
 * change of it is reported back through verSeparador; chip taps go to selectClass, and favourite
 * checks read favoritePilots.
 */
package com.elbevo.coach.presentation.detail

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elbevo.coach.data.remote.EventCard
import com.elbevo.coach.data.remote.EventMetadata
import com.elbevo.coach.data.remote.RaceClass
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.pitwallBlack
import com.elbevo.coach.presentation.theme.pitwallCard
import com.elbevo.coach.presentation.theme.pitwallDimGray
import com.elbevo.coach.presentation.theme.pitwallDivider
import com.elbevo.coach.presentation.theme.pitwallGray
import com.elbevo.coach.presentation.theme.pitwallSurface
import com.elbevo.coach.presentation.theme.pitwallWhite
import com.elbevo.coach.presentation.theme.racingAmber
import com.elbevo.coach.presentation.theme.racingGreen
import com.elbevo.coach.presentation.theme.statusLive

/**
 * Only reads the view model's state and calls its methods; the lambdas hand navigation back to the
 * caller. isFavorite and onFavToggle drive the top bar action, onGoLive is wired to the floating
 * button, and onReportSelected is passed unchanged to the results tab.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EventDetailScreen(
    event: EventCard,
    viewModel: EventDetailViewModel,
    isFavorite: Boolean = false,
    onFavToggle: () -> Unit = {},
    onReportSelected: (String, String, String, String, String) -> Unit,
    onGoLive: () -> Unit,
    onBack: () -> Unit
) {
    val uiState by viewModel.uiState.collectAsState()
    val selectedClass by viewModel.selectedClass.collectAsState()
    val participants by viewModel.participants.collectAsState()
    val hierarchy by viewModel.hierarchy.collectAsState()
    val groups by viewModel.groups.collectAsState()
    val rankings by viewModel.rankings.collectAsState()
    val schedules by viewModel.schedules.collectAsState()
    val metadata by viewModel.metadata.collectAsState()
    // The MutableIntState object itself is kept so TabIndicator and TabsContent can read and write
    // it. remember keeps it across recompositions but not across a configuration change, so the
    // screen then reopens on tab 0.
    val selectedTabState = remember { mutableIntStateOf(0) }
    val selectedTab by selectedTabState
    // The position of each label must match the branch of the when below: index 0 is results and 5
    // is info, so reordering one without the other shows the wrong content under a tab.
    val tabs = listOf("RESULTADOS", "GRELHAS", "CLASSIFICAÇÃO", "HORÁRIOS", "INSCRITOS", "INFO")
    // Kept as a State rather than a delegated value, so TopBarActions reads the current sync flag
    // itself.
    val aSincronizarState = viewModel.aSincronizar.collectAsState()

    // Runs once on first composition with index 0 and again on each tab change; a change arriving
    // while the previous call is still running cancels that coroutine first.
    LaunchedEffect(selectedTab) { viewModel.verSeparador(selectedTab) }

    // The live button pulses between scale 1 and 1.06 over 800 ms each way, so one full
    // grow-and-shrink cycle takes 1.6 s.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { EventNameContent(event)() },
                navigationIcon = { BackButtonContent(onBack)() },
                actions = { TopBarActions(viewModel, onFavToggle, aSincronizarState, isFavorite)(this) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = pitwallBlack,
                    navigationIconContentColor = pitwallGray,
                    titleContentColor = pitwallWhite
                )
            )
        },
        floatingActionButton = {
            val inf = rememberInfiniteTransition(label = t("detalhe.pulse"))
            val scale by inf.animateFloat(1f, 1.06f,
                infiniteRepeatable(tween(800), RepeatMode.Reverse), label = t("detalhe.fab_pulse"))
            ExtendedFloatingActionButton(
                onClick = onGoLive,
                containerColor = statusLive, contentColor = Color.White,
                modifier = Modifier.height(56.dp).graphicsLayer(scaleX = scale, scaleY = scale)
            ) {
                Icon(Icons.Default.Sensors, null, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(8.dp))
                Text(t("eventos.status_ao_vivo"), fontWeight = FontWeight.ExtraBold, fontSize = 13.sp, letterSpacing = 1.sp)
            }
        },
        containerColor = pitwallBlack
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).background(pitwallBlack)) {
            // Sits outside the uiState branch, so the event details stay visible while loading and
            // when loading fails.
            EventInfoBar(event, metadata)
            // Binding uiState to a local val lets the branches smart-cast to read message and
            // classes. Each reload callback is wrapped in remember(viewModel), so the same object
            // is passed on every recomposition until the view model changes.
            when (val state = uiState) {
                is EventDetailUiState.Loading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator(color = racingGreen)
                }
                is EventDetailUiState.Error -> Falhou(state.message, remember(viewModel) { RecarregarFunction(viewModel) })
                is EventDetailUiState.Success -> {
                    val classes = state.classes
                    // With an empty class list the chip row is left out entirely and the tab row
                    // moves up.
                    if (classes.isNotEmpty()) ClassChipRow(classes, selectedClass) { viewModel.selectClass(it) }
                    ScrollableTabRow(
                        selectedTabIndex = selectedTab, containerColor = pitwallSurface,
                        contentColor = racingGreen, edgePadding = 8.dp,
                        indicator = { tabPositions -> TabIndicator(selectedTabState)(tabPositions) },
                        divider = { HorizontalDivider(color = pitwallDivider) },
                        tabs = { TabsContent(tabs, selectedTabState)() }
                    )
                    // Collected only inside the Success branch, so favourites are watched just
                    // while tabs are shown.
                    val favoritePilots by viewModel.favoritePilots.collectAsState()

                    // A pilot is a favourite if the name matches (ignoring case) or the transponder matches.
                    fun isFav(name: String, transponder: String?): Boolean {
                        val trimmedName = name.trim()
                        // A null transponder becomes an empty string, which fails the isNotBlank
                        // test, so only the name can match. Stored values are not trimmed: an
                        // input of " Ana " matches a stored "ana", and an input of "123 " matches
                        // a stored "123" but not a stored " 123".
                        val trimmedTransponder = transponder?.trim() ?: ""
                        return favoritePilots.any {
                            (trimmedName.isNotBlank() && it.name.isNotBlank() && it.name.equals(trimmedName, true)) ||
                                (trimmedTransponder.isNotBlank() && it.transponder.isNotBlank() && it.transponder == trimmedTransponder)
                        }
                    }

                    // The grid and entrant tabs check and toggle favourites by name and
                    // transponder, and the entrant tab also passes the club. The standings tab
                    // uses the name alone.
                    when (selectedTab) {
                        // The results tab is the only one that gets the event id and the report
                        // callback.
                        0 -> SeparadorResultados(hierarchy, viewModel.eventId, remember(viewModel) { RecarregarRef2(viewModel) }, onReportSelected)
                        1 -> SeparadorGrelhas(groups, remember(viewModel) { RecarregarRef6(viewModel) }, ::isFav) { n, transponder -> viewModel.togglePilotFavorite(n, transponder) }
                        2 -> SeparadorClassificacao(rankings, remember(viewModel) { RecarregarRef10(viewModel) }, { name -> isFav(name, null) }) { n -> viewModel.togglePilotFavorite(n) }
                        3 -> SeparadorHorarios(schedules, selectedClass, remember(viewModel) { RecarregarRef13(viewModel) })
                        4 -> SeparadorInscritos(participants, remember(viewModel) { RecarregarRef14(viewModel) }, { p -> isFav(p.name, p.transponder) }) { p -> viewModel.togglePilotFavorite(p.name, p.transponder, p.club) }
                        5 -> SeparadorInfo(event, metadata, classes, selectedClass) { viewModel.selectClass(it) }
                    }
                }
            }
        }
    }
}

/**
 * Each of the three texts prefers the metadata value and falls back to the card.
 */
@Composable
private fun EventInfoBar(card: EventCard, metadata: EventMetadata?) {
    // With a start date, dots become slashes, and an end date that is non-empty and different
    // gives a range joined by an en dash. Without metadata or a start date, day, month and year
    // from the card are joined by spaces. Trimming removes only outer spaces, so an empty middle
    // part leaves a double space.
    val dateText = if (metadata != null && metadata.startDate.isNotEmpty()) {
        if (metadata.endDate.isNotEmpty() && metadata.startDate != metadata.endDate) "${metadata.startDate.replace('.', '/')} – ${metadata.endDate.replace('.', '/')}"
        else metadata.startDate.replace('.', '/')
    } else (card.dayFrom + " " + card.monthFrom + " " + card.yearFrom).trim()
    // ifEmpty replaces only an empty host name. A host name of spaces is kept and then hidden by
    // the isNotBlank check below, so the card location is not shown in that case. Otherwise the
    // non-blank card location and country are joined with ", ".
    val locationText = metadata?.hostName?.ifEmpty { null }
        ?: listOf(card.location, card.country).filter { it.isNotBlank() }.joinToString(", ")
    val organizerText = metadata?.organizer?.ifEmpty { null } ?: card.organizer

    Column(
        modifier = Modifier.fillMaxWidth()
            .background(Brush.verticalGradient(listOf(pitwallCard, pitwallBlack)))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The date icon and text are always drawn, even when dateText is empty; the location part
        // is added only when it has visible characters.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.DateRange, null, modifier = Modifier.size(14.dp), tint = racingAmber)
            Spacer(Modifier.width(6.dp))
            Text(dateText, color = pitwallWhite, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            if (locationText.isNotBlank()) {
                Spacer(Modifier.width(12.dp))
                Icon(Icons.Default.LocationOn, null, modifier = Modifier.size(14.dp), tint = pitwallDimGray)
                Spacer(Modifier.width(4.dp))
                Text(locationText, color = pitwallGray, fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
        // The organiser line is skipped when blank, leaving the strip one line tall.
        if (organizerText.isNotBlank()) {
            Text(organizerText, color = pitwallDimGray, fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
    }
}

/**
 * Scrolls sideways, so any number of classes fits on one row.
 */
@Composable
private fun ClassChipRow(classes: List<RaceClass>, selected: RaceClass?, onSelect: (RaceClass) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // A chip counts as selected when its sectionId equals that of the selected class, so a
        // selected class with the same id but other differing fields still highlights that chip.
        classes.forEach { cls ->
            val isSel = cls.sectionId == selected?.sectionId
            // Background and text colours fade to the new values when the selection moves, not
            // switch at once.
            val bg by animateColorAsState(if (isSel) racingGreen else pitwallCard, label = t("detalhe.chip"))
            val fg by animateColorAsState(if (isSel) pitwallBlack else pitwallGray, label = t("detalhe.chip_text"))
            // Only unselected chips get the 1 dp outline. clip comes before background and
            // clickable, so the fill and the touch ripple follow the rounded corners. padding
            // comes after clickable, so the whole padded chip responds to taps.
            Box(Modifier.clip(RoundedCornerShape(8.dp)).background(bg)
                .then(if (!isSel) Modifier.border(1.dp, pitwallDivider, RoundedCornerShape(8.dp)) else Modifier)
                .clickable { onSelect(cls) }.padding(horizontal = 14.dp, vertical = 8.dp)) {
                // A single line with no overflow setting, so a long class name is cut at the chip
                // edge with no ellipsis.
                Text(cls.name, color = fg, fontSize = 13.sp,
                    fontWeight = if (isSel) FontWeight.Bold else FontWeight.Medium, maxLines = 1)
            }
        }
    }
}
