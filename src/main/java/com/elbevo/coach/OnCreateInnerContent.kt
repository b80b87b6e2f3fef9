/*
 * Draws the whole UI from state that `MainActivityContent` holds: the step, the selected event
 * card and id, and many string slots. Screens write these slots and later steps read them. An
 * expired app, and then an ended trial of the free edition, replace everything else. Navigation is
 * done by assigning the step. The `when` over the step picks the screen, `back` picks each step's
 * target, and the tab bar shows only on steps listed in `tabs`. Live tracking runs in
 * `PitwallForegroundService`, which `startLive` and `stopLive` start and stop with intents.
 */
package com.elbevo.coach

import android.Manifest
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import com.elbevo.coach.MainActivity.AppStep
import com.elbevo.coach.account.isAdminAccount
import com.elbevo.coach.admin.AdminDashboardScreen
import com.elbevo.coach.auth.LoginScreen
import com.elbevo.coach.auth.Session
import com.elbevo.coach.data.local.AppSettings
import com.elbevo.coach.data.remote.EventCard
import com.elbevo.coach.data.repository.AppValidity
import com.elbevo.coach.i18n.LocalLingua
import com.elbevo.coach.i18n.t
import com.elbevo.coach.intercom.IntercomScreen
import com.elbevo.coach.intercom.IntercomViewModel
import com.elbevo.coach.intercom.requestMicThenJoin
import com.elbevo.coach.presentation.ExperimentacaoTerminadaScreen
import com.elbevo.coach.presentation.RodapeGratis
import com.elbevo.coach.presentation.settings.SettingsHost
import com.elbevo.coach.session.RaceSessionScreen
import com.elbevo.coach.session.RaceSessionViewModel
import com.elbevo.coach.session.TeamPilotPickerScreen
import com.elbevo.coach.navigation.TabBus
import com.elbevo.coach.presentation.AppExpiredScreen
import com.elbevo.coach.presentation.championship.ChampionshipScreen
import com.elbevo.coach.presentation.detail.EventDetailScreen
import com.elbevo.coach.presentation.detail.EventDetailUiState
import com.elbevo.coach.presentation.detail.EventDetailViewModel
import com.elbevo.coach.presentation.history.HistoryViewModel
import com.elbevo.coach.presentation.results.RunResultViewModel
import com.elbevo.coach.presentation.selection.PilotSelectionViewModel
import com.elbevo.coach.data.remote.DemoRaceSource
import com.elbevo.coach.presentation.events.EventsScreen
import com.elbevo.coach.presentation.history.HistoryScreen
import com.elbevo.coach.presentation.live.LiveTimingHost
import com.elbevo.coach.presentation.organizers.OrganizersScreen
import com.elbevo.coach.presentation.pitboard.PitBoardHost
import com.elbevo.coach.presentation.results.RunResultScreen
import com.elbevo.coach.presentation.selection.PilotSelectionScreen
import com.elbevo.coach.presentation.settings.SettingsViewModel
import com.elbevo.coach.service.PitwallForegroundService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Everything the app shows. The language of the settings reaches every t() through LocalLingua;
 * an expired app shows only AppExpiredScreen (and an ended trial of the free edition only its
 * wall); otherwise the screen of the current step, with the tabs (races, team, settings, and admin
 * for admins) on the top-level steps.
 */
@Composable
fun OnCreateInnerContent(
    activity: MainActivity,
    expired: Boolean,
    validade: AppValidity,
    settingsViewModel: SettingsViewModel,
    pilotPickTargetSessionId: MutableState<String?>,
    currentStep: MutableState<AppStep>,
    eventPickTargetSessionId: MutableState<String?>,
    eventPickChosenEventId: MutableState<String?>,
    pilotPickChosenEventId: MutableState<String?>,
    selectedEvent: MutableState<EventCard?>,
    selectedEventId: MutableState<String?>,
    loginReturnTo: MutableState<AppStep>,
    prefilledInviteCode: MutableState<String?>,
    settingsState: State<AppSettings>,
    showSubscriptionDialog: MutableState<Boolean>,
    selectedPilotName: MutableState<String?>,
    selectedTransponder: MutableState<String?>,
    selectedClassName: MutableState<String?>,
    pitBoardReturnTo: MutableState<AppStep>,
    intercomReturnTo: MutableState<AppStep>,
    runResultSectionId: MutableState<String?>,
    runResultReportKey: MutableState<String?>,
    runResultReportType: MutableState<String?>,
    runResultLabel: MutableState<String?>,
    pickedTeamPilotName: MutableState<String?>,
    pickedTeamPilotTransponder: MutableState<String?>,
    pickedTeamPilotClassName: MutableState<String?>,
    pickedTeamPilotEventId: MutableState<String?>,
) = CompositionLocalProvider(LocalLingua provides settingsState.value.language) {
    // This comes before the trial check, so an expired free edition shows the expiry screen rather
    // than the trial wall. Both screens still sit inside `LocalLingua`.
    if (expired) {
        AppExpiredScreen(validade.message, validade.validUntil)
        return@CompositionLocalProvider
    }
    // Other editions get `Int.MAX_VALUE`, so the check below never fires for them. In the free
    // edition, the first call stores the start time. With 20 trial days, 19.5 days after the start
    // gives 20 − 19 = 1 day left; at 20 full days it gives 0 and the wall.
    val diasRestantes = if (BuildConfig.GRATIS) Experimentacao.diasRestantes(activity) else Int.MAX_VALUE
    if (diasRestantes <= 0) {
        ExperimentacaoTerminadaScreen()
        return@CompositionLocalProvider
    }
    val settings = settingsState.value
    // This is kept as a `State` rather than a delegated value, because helpers such as
    // `clearPendingInviteCode` and `TelemetryCallback` take the `State` itself.
    val session = activity.authRepository.session.collectAsState()
    val account by settingsViewModel.account.collectAsState()
    val favoriteEvents by activity.favoritesRepository.favoriteEvents.collectAsState()
    val favoritePilots by activity.favoritesRepository.favoritePilots.collectAsState()
    val scope = rememberCoroutineScope()
    // `step` delegates to `currentStep`, so assigning it writes the same state that the helpers
    // given `currentStep` write.
    var step by currentStep
    val toMenu = StepCallback(activity, selectedEvent, selectedEventId, currentStep, prefilledInviteCode)

    // Start-up effects, again for each new intent.
    LaunchedEffect(activity.intentsRead) {
        // This block runs in this order on the first composition and again after each
        // `readIntent`. `readIntent` raises `intentsRead`, the effect's key, even when the intent
        // carries the same values as before.
        applyPendingThemeMode(activity, settingsViewModel)
        openPendingEvent(activity, selectedEvent, selectedEventId, currentStep)
        clearPendingInviteCode(activity, session, loginReturnTo, currentStep, prefilledInviteCode)
        refreshAccountIfSignedIn(settingsViewModel, session)
    }

    // Every live start goes through here, and the service reads the event, pilot, transponder and
    // spectator flag from the extras. Follow-only passes null pilot and transponder with spectator
    // set to true.
    fun startLive(eventId: String, pilot: String?, transponder: String?, spectator: Boolean) {
        activity.startForegroundService(
            Intent(activity, PitwallForegroundService::class.java)
                .putExtra(PitwallForegroundService.EXTRA_EVENT_ID, eventId)
                .putExtra(PitwallForegroundService.EXTRA_PILOT_NAME, pilot)
                .putExtra(PitwallForegroundService.EXTRA_TRANSPONDER, transponder)
                .putExtra(PitwallForegroundService.EXTRA_SPECTATOR, spectator),
        )
    }
    // This stops the service as a whole, whichever event it is following.
    fun stopLive() {
        activity.stopService(Intent(activity, PitwallForegroundService::class.java))
    }
    // `open` and `goLive` both set the card and its id. They differ only in the step they move to.
    fun open(event: EventCard) {
        selectedEvent.value = event
        selectedEventId.value = event.eventId
        step = AppStep.EVENT_DETAIL
    }
    fun goLive(event: EventCard) {
        selectedEvent.value = event
        selectedEventId.value = event.eventId
        step = AppStep.PILOT_SELECTION
    }
    // The `LOGIN` step's `onAuthenticated` and its `back` both return to the step stored here.
    fun login(returnTo: AppStep) {
        loginReturnTo.value = returnTo
        step = AppStep.LOGIN
    }
    // With no session the email passed is null.
    val isAdmin = account.entitlements.isAdminAccount(session.value?.user?.email)
    // The order fixes the indices that `TabBus` uses: `EVENTS` 0, `TEAM` 1, `SETTINGS` 2, and
    // `ADMIN` 3 only for admins.
    val tabs = listOfNotNull(AppStep.EVENTS, AppStep.TEAM, AppStep.SETTINGS, AppStep.ADMIN.takeIf { isAdmin })

    // The tab requests of screens below the bar (history's "open coach" asks for the team, index 1).
    val tab by TabBus.tab.collectAsState()
    // This starts at the bus's current value, so a value already on the bus at first composition
    // moves nothing. Only later changes do.
    var seenTab by remember { mutableIntStateOf(tab) }
    LaunchedEffect(tab) {
        if (tab == seenTab) return@LaunchedEffect
        seenTab = tab
        // For example, a non-admin account with tab 3 gets null here and nothing happens, while
        // tab 1 moves to `TEAM`.
        val target = tabs.getOrNull(tab) ?: return@LaunchedEffect
        if (target == step) return@LaunchedEffect
        if (target == AppStep.EVENTS) toMenu() else step = target
    }
    fun selectTab(target: AppStep) {
        // This keeps the bus in step with the bar. For a tab other than events, step already
        // equals the target when `LaunchedEffect(tab)` runs, so that effect only records
        // `seenTab`.
        TabBus.setTab(tabs.indexOf(target))
        if (target == AppStep.EVENTS) toMenu() else step = target
    }
    // With a card selected, this returns to the detail. The demo race clears the card, so backing
    // out of its live timing lands on the events list.
    val liveBack = { step = if (selectedEvent.value != null) AppStep.EVENT_DETAIL else AppStep.EVENTS }
    // This is rebuilt on each recomposition for the current step. The `when` covers every
    // `AppStep`, so adding a step needs a branch here.
    val back: () -> Unit = when (step) {
        AppStep.EVENTS -> ({ activity.finish() })
        AppStep.EVENT_DETAIL, AppStep.CHAMPIONSHIPS, AppStep.ORGANIZERS, AppStep.TEAM, AppStep.SETTINGS,
        AppStep.ADMIN -> ({ selectTab(AppStep.EVENTS) })
        AppStep.PILOT_SELECTION, AppStep.LIVE_TIMING -> liveBack
        AppStep.RUN_RESULT -> ({ step = AppStep.EVENT_DETAIL })
        // In this code only `LIVE_TIMING` sets `pitBoardReturnTo`. `onStopSession` returns to the
        // same place.
        AppStep.PIT_BOARD -> ({ step = pitBoardReturnTo.value })
        // `PIT_BOARD` is the only step here that opens `HISTORY`, through `onShowHistory`.
        AppStep.HISTORY -> ({ step = AppStep.PIT_BOARD })
        // `login()` and `TelemetryCallback` set the target before moving to `LOGIN`.
        AppStep.LOGIN -> ({ step = loginReturnTo.value })
        AppStep.TEAM_PILOT_PICKER, AppStep.TEAM_EVENT_PICKER -> ({ step = AppStep.TEAM })
        // `onOpenIntercom` sets this to `TEAM`.
        AppStep.INTERCOM -> ({ step = intercomReturnTo.value })
    }
    // On `EVENTS` the handler is off, so the system back behaves as it would without it.
    BackHandler(enabled = step != AppStep.EVENTS, onBack = back)

    Scaffold(
        bottomBar = {
            if (step in tabs) Column {
                // `diasRestantes` is at least 1 here, because 0 or less returned earlier.
                if (BuildConfig.GRATIS) RodapeGratis(diasRestantes)
                NavigationBar {
                    tabs.forEach { target ->
                        val (key, icon) = when (target) {
                            // The `else` covers `EVENTS`, the only other step in `tabs`.
                            AppStep.TEAM -> "nav.separador_equipa" to Icons.Filled.Groups
                            AppStep.SETTINGS -> "nav.separador_definicoes" to Icons.Filled.Settings
                            AppStep.ADMIN -> "nav.separador_admin" to Icons.Filled.AdminPanelSettings
                            else -> "nav.separador_corridas" to Icons.Filled.Flag
                        }
                        NavigationBarItem(
                            selected = step == target,
                            onClick = { selectTab(target) },
                            icon = { Icon(icon, contentDescription = null) },
                            label = { Text(t(key)) },
                        )
                    }
                }
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // These values are read once per composition of the box. The lambdas below use these
            // snapshots unless they read `.value` again.
            val event = selectedEvent.value
            val eventId = selectedEventId.value
            when (step) {
                AppStep.EVENTS -> EventsScreen(
                    viewModel = hiltViewModel(),
                    onEventSelected = ::open,
                    onGoLive = ::goLive,
                    onChampionships = { step = AppStep.CHAMPIONSHIPS },
                    onOrganizers = { step = AppStep.ORGANIZERS },
                )
                // `selectedEvent` uses `remember` while the step uses `rememberSaveable`. After
                // the activity is recreated, the step can be `EVENT_DETAIL` with no card, and then
                // the events list is shown instead.
                AppStep.EVENT_DETAIL -> if (event == null) toMenu() else {
                    val detail: EventDetailViewModel = hiltViewModel()
                    // This is keyed by the event id, so replacing the blank card with the filled
                    // copy (same id) recomposes the screen without restarting the load.
                    LaunchedEffect(event.eventId) {
                        LoadEventRef(detail, event)(this)
                        // An event opened by its id has a blank card: its loaded metadata fills it in.
                        if (event.name.isEmpty()) {
                            // This waits until the view model leaves `Loading`. A null metadata
                            // leaves the blank card in place. For "yyyy-mm-dd" the split gives
                            // [yyyy, mm, dd], which is reversed to [dd, mm, yyyy], and a month of
                            // 5 becomes "May".
                            detail.uiState.first { it !is EventDetailUiState.Loading }
                            detail.metadata.value?.let { selectedEvent.value = event.withMetadata(it) }
                        }
                    }
                    // The event counts as a favourite when any stored favourite has the same id.
                    // The report callback also replaces `selectedEventId` with the report's event.
                    EventDetailScreen(
                        event = event,
                        viewModel = detail,
                        isFavorite = favoriteEvents.any { it.eventId == event.eventId },
                        onFavToggle = { scope.launch { activity.favoritesRepository.toggleEventFavorite(event) } },
                        onReportSelected = { e, section, key, type, label ->
                            selectedEventId.value = e
                            runResultSectionId.value = section
                            runResultReportKey.value = key
                            runResultReportType.value = type
                            runResultLabel.value = label
                            step = AppStep.RUN_RESULT
                        },
                        onGoLive = { goLive(event) },
                        onBack = back,
                    )
                }
                AppStep.RUN_RESULT -> {
                    val results: RunResultViewModel = hiltViewModel()
                    // The label is not a key, since it only titles the screen. Null values are
                    // loaded as empty strings.
                    LaunchedEffect(eventId, runResultSectionId.value, runResultReportKey.value, runResultReportType.value) {
                        results.loadResult(
                            eventId.orEmpty(), runResultSectionId.value.orEmpty(),
                            runResultReportKey.value.orEmpty(), runResultReportType.value.orEmpty(),
                        )
                    }
                    RunResultScreen(runResultLabel.value.orEmpty(), results, onBack = back)
                }
                AppStep.CHAMPIONSHIPS -> ChampionshipScreen(hiltViewModel(), onBack = back)
                // `openEventById` keeps the card when its id is the selected one. Otherwise it
                // sets a card with an empty name, which makes `EVENT_DETAIL` fill it from the
                // metadata.
                AppStep.ORGANIZERS -> OrganizersScreen(
                    hiltViewModel(),
                    onBack = back,
                    onOpenEvent = { id -> scope.launch { openEventById(selectedEvent, selectedEventId, currentStep, id) } },
                )
                AppStep.PILOT_SELECTION -> {
                    val selection: PilotSelectionViewModel = hiltViewModel()
                    // Each visit starts with the event's classes and an empty pilot search.
                    LaunchedEffect(eventId) { selection.setPilotSearchQuery(""); eventId?.let(selection::loadClasses) }
                    // Choosing a pilot stores the name, transponder and class for the pit board
                    // and history. Follow-only clears the pilot and transponder but leaves the
                    // class as it was.
                    PilotSelectionScreen(
                        viewModel = selection,
                        onPilotSelected = { raceClass, pilot ->
                            selectedPilotName.value = pilot.name
                            selectedTransponder.value = pilot.transponder
                            selectedClassName.value = raceClass.name
                            eventId?.let { startLive(it, pilot.name, pilot.transponder, false) }
                            step = AppStep.LIVE_TIMING
                        },
                        onFollowOnly = {
                            selectedPilotName.value = null
                            selectedTransponder.value = null
                            eventId?.let { startLive(it, null, null, true) }
                            step = AppStep.LIVE_TIMING
                        },
                        onBack = back,
                    )
                }
                AppStep.LIVE_TIMING -> {
                    // `onOpenCompetitor` writes the pilot, the transponder and the return step
                    // before calling this, so they are in place whichever step the tap leads to.
                    val telemetryTap = TelemetryCallback(selectedEvent, selectedEventId, session, currentStep, loginReturnTo, activity)
                    LiveTimingHost(
                        viewModel = hiltViewModel(),
                        myTransponder = selectedTransponder.value,
                        rivalTransponder = settings.rivalTransponder,
                        onSetRival = SetRivalRef(settingsViewModel),
                        onBack = back,
                        onPitBoard = {
                            pitBoardReturnTo.value = AppStep.LIVE_TIMING
                            step = AppStep.PIT_BOARD
                        },
                        onOpenCompetitor = { competitor ->
                            selectedPilotName.value = competitor.pilotName
                            selectedTransponder.value = competitor.transponder
                            pitBoardReturnTo.value = AppStep.LIVE_TIMING
                            telemetryTap(competitor)
                        },
                        onStop = { stopLive(); liveBack() },
                    )
                }
                // `onPickMe` starts the service again for the same event with the new pilot.
                // `onStopSession` stops it and goes back to `pitBoardReturnTo`.
                AppStep.PIT_BOARD -> PitBoardHost(
                    viewModel = hiltViewModel(),
                    pilotName = selectedPilotName.value.orEmpty(),
                    selectedTransponder = selectedTransponder.value,
                    mode = settings.pitBoardMode,
                    onModeChange = SetPitBoardModeRef(settingsViewModel),
                    onShowHistory = { step = AppStep.HISTORY },
                    onPickMe = { me ->
                        selectedPilotName.value = me.pilotName
                        selectedTransponder.value = me.transponder
                        eventId?.let { startLive(it, me.pilotName, me.transponder, false) }
                    },
                    onBrowse = { step = AppStep.PILOT_SELECTION },
                    onStopSession = { stopLive(); step = pitBoardReturnTo.value },
                    favoritePilots = favoritePilots,
                )
                AppStep.HISTORY -> {
                    val history: HistoryViewModel = hiltViewModel()
                    val pilot = selectedPilotName.value.orEmpty()
                    // This reloads when the event or the pilot name changes. With no pilot chosen,
                    // the name is empty.
                    LaunchedEffect(eventId, pilot) { history.loadHistory(eventId.orEmpty(), pilot) }
                    // "Open coach" hands the pilot to the team screen (the tab comes through TabBus).
                    val coachFor by history.openCoachFor.collectAsState()
                    // The transponder, class and event copied here are the current selection's.
                    // They are not looked up for the pilot named by `coachFor`.
                    LaunchedEffect(coachFor) {
                        coachFor?.let {
                            pickedTeamPilotName.value = it
                            pickedTeamPilotTransponder.value = selectedTransponder.value
                            pickedTeamPilotClassName.value = selectedClassName.value
                            pickedTeamPilotEventId.value = eventId
                        }
                    }
                    HistoryScreen(pilot, history, onBack = back)
                }
                AppStep.SETTINGS -> {
                    // This is true only while the selected id is the demo id. Turning the demo off
                    // clears that id, so the toggle reads as off on the next composition.
                    val demoActive = eventId == PitwallForegroundService.DEMO_EVENT_ID
                    SettingsHost(
                        viewModel = settingsViewModel,
                        demoActive = demoActive,
                        onBack = back,
                        onLogin = { login(AppStep.SETTINGS) },
                        onDemoRace = {
                            if (demoActive) {
                                stopLive()
                                selectedEventId.value = null
                            } else {
                                // A blank account name becomes null, so the demo then starts
                                // without a pilot name.
                                val me = session.value?.user?.name?.ifBlank { null }
                                // Clearing the card makes back from the demo's live timing go to
                                // the events list.
                                selectedEvent.value = null
                                selectedEventId.value = PitwallForegroundService.DEMO_EVENT_ID
                                selectedPilotName.value = me
                                selectedTransponder.value = DemoRaceSource.ME_TRANSPONDER
                                startLive(PitwallForegroundService.DEMO_EVENT_ID, me, DemoRaceSource.ME_TRANSPONDER, false)
                                step = AppStep.LIVE_TIMING
                            }
                        },
                    )
                }
                // The visit store makes each new `LOGIN` visit start from an empty view model.
                AppStep.LOGIN -> LoginScreen(
                    visitViewModel(activity),
                    onAuthenticated = { step = loginReturnTo.value },
                    onBack = back,
                )
                AppStep.TEAM -> {
                    val team: RaceSessionViewModel = hiltViewModel()
                    // Signed in or out since the team was last shown (the login step): read the teams again.
                    val userId = session.value?.user?.id
                    // The team view model comes from the activity's store and outlives this step.
                    // It is refreshed only when its stored user differs from the session's user,
                    // for example when a signed-out null meets a new id.
                    LaunchedEffect(userId) { if (team.state.value.currentUserId != userId) team.refresh() }
                    RaceSessionScreen(
                        viewModel = team,
                        selectedEventId = eventId,
                        prefilledInviteCode = prefilledInviteCode,
                        showSubscriptionDialog = showSubscriptionDialog,
                        pilotPickTargetSessionId = pilotPickTargetSessionId,
                        pickedTeamPilotName = pickedTeamPilotName,
                        pickedTeamPilotTransponder = pickedTeamPilotTransponder,
                        pickedTeamPilotClassName = pickedTeamPilotClassName,
                        pickedTeamPilotEventId = pickedTeamPilotEventId,
                        eventPickTargetSessionId = eventPickTargetSessionId,
                        eventPickChosenEventId = eventPickChosenEventId,
                        onPickPilot = { step = AppStep.TEAM_PILOT_PICKER },
                        onPickEvent = { step = AppStep.TEAM_EVENT_PICKER },
                        onOpenIntercom = {
                            intercomReturnTo.value = AppStep.TEAM
                            step = AppStep.INTERCOM
                        },
                        onLogin = { login(AppStep.TEAM) },
                    )
                }
                // One screen serves both pickers. An event pick writes only the chosen event id,
                // while a pilot pick also fills the four `pickedTeamPilot` slots.
                AppStep.TEAM_PILOT_PICKER, AppStep.TEAM_EVENT_PICKER -> TeamPilotPickerScreen(
                    viewModel = hiltViewModel(),
                    eventOnly = step == AppStep.TEAM_EVENT_PICKER,
                    onEventPicked = { card ->
                        eventPickChosenEventId.value = card.eventId
                        step = AppStep.TEAM
                    },
                    onPilotPicked = { picked, card ->
                        pilotPickChosenEventId.value = card.eventId
                        pickedTeamPilotName.value = picked.participant.name
                        pickedTeamPilotTransponder.value = picked.participant.transponder
                        pickedTeamPilotClassName.value = picked.raceClass.name
                        pickedTeamPilotEventId.value = card.eventId
                        step = AppStep.TEAM
                    },
                    onBack = back,
                )
                AppStep.INTERCOM -> {
                    // This uses the visit store, so leaving `INTERCOM` clears this view model and
                    // the next visit starts fresh.
                    val intercom: IntercomViewModel = visitViewModel(activity)
                    val form by intercom.form.collectAsState()
                    val micRequest = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
                        // The app joins when the result map is not empty and `RECORD_AUDIO` is not
                        // false. A map without `RECORD_AUDIO` counts as allowed, while
                        // {`RECORD_AUDIO`=false} or an empty map does not join.
                        if (it.isNotEmpty() && it[Manifest.permission.RECORD_AUDIO] != false) intercom.join()
                    }
                    val sessions by intercom.sessions.collectAsState()
                    // The host check needs a non-null owner, so a signed-out user with no owner
                    // does not match null to null.
                    val owner = sessions.firstOrNull { it.id == form.selectedSessionId }?.ownerUserId
                    IntercomScreen(
                        viewModel = intercom,
                        isHost = owner != null && owner == session.value?.user?.id,
                        onSettings = { step = AppStep.TEAM },
                        onLeave = { intercom.leave(); step = intercomReturnTo.value },
                        onRetry = { requestMicThenJoin(intercom, micRequest, form, activity) },
                        onBack = back,
                    )
                }
                AppStep.ADMIN -> AdminDashboardScreen(hiltViewModel(), onBack = back)
            }
        }
    }
    // This sits outside the `Scaffold`, so it shows over any step. Here only `RaceSessionScreen`
    // receives the state that opens it, and both the dismiss and the button clear it.
    if (showSubscriptionDialog.value) {
        AlertDialog(
            onDismissRequest = { showSubscriptionDialog.value = false },
            title = { Text(t("nav.subscricao_necessaria")) },
            text = { Text(t("nav.sessoes_partilhadas_intercom_boxes_reque")) },
            confirmButton = { TextButton(onClick = { showSubscriptionDialog.value = false }) { Text(t("nav.fechar")) } },
        )
    }
}

/**
 * The view model of one visit of a step (login, intercom): it lives in the visit's own store,
 * cleared when the step leaves the screen, so the next visit starts afresh rather than from the
 * last one's state. Hilt's factory and the creation extras are the activity's.
 */
@Composable
private inline fun <reified VM : ViewModel> visitViewModel(activity: MainActivity): VM {
    // `remember` keeps one owner for as long as the step stays in composition. Leaving the step
    // disposes it, and the `onDispose` below clears the store, ending its view models.
    val owner = remember { VisitStoreOwner(activity) }
    DisposableEffect(owner) { onDispose { owner.viewModelStore.clear() } }
    // The view model is created in the visit's store, not in the activity's store.
    return hiltViewModel(owner)
}

/**
 * Only the `ViewModelStore` belongs to this owner. The factory calls go to the activity through
 * delegation.
 */
private class VisitStoreOwner(activity: MainActivity) : ViewModelStoreOwner, HasDefaultViewModelProviderFactory by activity {
    override val viewModelStore = ViewModelStore()
}
