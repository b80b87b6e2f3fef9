package com.elbevo.coach

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.elbevo.coach.auth.AuthRepository
import com.elbevo.coach.auth.Session
import com.elbevo.coach.domain.model.CompetitorTelemetry
import com.elbevo.coach.data.remote.EventCard
import com.elbevo.coach.data.remote.EventMetadata
import com.elbevo.coach.data.repository.AppValidity
import com.elbevo.coach.data.repository.FavoritesRepository
import com.elbevo.coach.presentation.settings.SettingsViewModel
import com.elbevo.coach.presentation.theme.ThemeMode
import com.elbevo.coach.qr.InviteCodeHelper
import dagger.hilt.android.AndroidEntryPoint
import java.time.LocalDate
import java.time.Month
import java.time.format.TextStyle
import java.util.Locale
import javax.inject.Inject

/**
 * The app's one activity. It reads what an intent hands it (an invite code, an event to open, a
 * theme), and shows the screen of the current [AppStep] inside the theme the settings choose.
 */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    /** The screens the app moves between. */
    enum class AppStep {
        EVENTS, EVENT_DETAIL, PILOT_SELECTION, LIVE_TIMING, PIT_BOARD, HISTORY, RUN_RESULT,
        CHAMPIONSHIPS, ORGANIZERS, SETTINGS, LOGIN, TEAM, TEAM_PILOT_PICKER, TEAM_EVENT_PICKER,
        INTERCOM, ADMIN,
    }

    @Inject lateinit var authRepository: AuthRepository
    @Inject lateinit var favoritesRepository: FavoritesRepository

    /** Handed over by an intent and applied once by the start-up effects. */
    var pendingThemeMode: ThemeMode? = null
    var pendingInviteCode: String? = null
    var pendingEventId: String? = null

    /** Counts the intents read, so the start-up effects run again for each new one. */
    internal var intentsRead by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The manifest shows the splash theme until the activity is ready.
        setTheme(R.style.Theme_Pitwall_coach)
        super.onCreate(savedInstanceState)
        readIntent(intent)
        setContent { MainActivityContent(this) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readIntent(intent)
    }

    private fun readIntent(intent: Intent?) {
        if (intent == null) return
        // The team notification hands the code in an extra; a pitwall://invites/<code> link in its data.
        val code = intent.getStringExtra(EXTRA_INVITE_CODE)
            ?: intent.data?.takeIf { it.scheme == "pitwall" }?.toString()?.let(InviteCodeHelper::extractCode)
        code?.let { pendingInviteCode = it }
        intent.getStringExtra(EXTRA_EVENT_ID)?.let { pendingEventId = it }
        intent.getStringExtra(EXTRA_THEME_MODE)?.let { pendingThemeMode = ThemeMode.fromString(it) }
        intentsRead++
    }

    companion object {
        const val EXTRA_INVITE_CODE = "prefilled_invite_code"
        const val EXTRA_EVENT_ID = "open_event_id"
        const val EXTRA_THEME_MODE = "theme_mode"
    }
}

/** Builds the navigation state and the expiry check, then hands them to the themed content. */
@Composable
private fun MainActivityContent(activity: MainActivity) {
    val settingsViewModel: SettingsViewModel = hiltViewModel()
    val settingsState = settingsViewModel.settings.collectAsState()
    val settings = settingsState.value
    // The server's date (GET /app/config, stored by the settings) or the APK's own, the earlier.
    val validade = AppValidity(settings.appValidUntil, settings.appExpiredMessage).comOApk(BuildConfig.APK_VALIDO_ATE)
    val expired = validade.isExpired(LocalDate.now().toString())
    val step = rememberSaveable { mutableStateOf(MainActivity.AppStep.EVENTS) }
    val loginReturnTo = rememberSaveable { mutableStateOf(MainActivity.AppStep.EVENTS) }
    val pitBoardReturnTo = rememberSaveable { mutableStateOf(MainActivity.AppStep.LIVE_TIMING) }
    val intercomReturnTo = rememberSaveable { mutableStateOf(MainActivity.AppStep.TEAM) }
    val selectedEvent = remember { mutableStateOf<EventCard?>(null) }
    val showSubscriptionDialog = rememberSaveable { mutableStateOf(false) }
    @Composable fun text() = rememberSaveable { mutableStateOf<String?>(null) }
    MainActivityOnCreateContent(
        settings.themeMode, activity, expired, validade, settingsViewModel,
        pilotPickTargetSessionIdState = text(),
        currentStepState = step,
        eventPickTargetSessionIdState = text(),
        eventPickChosenEventIdState = text(),
        pilotPickChosenEventIdState = text(),
        selectedEventState = selectedEvent,
        selectedEventIdState = text(),
        loginReturnToState = loginReturnTo,
        prefilledInviteCodeState = text(),
        settingsState = settingsState,
        showSubscriptionDialogState = showSubscriptionDialog,
        selectedPilotNameState = text(),
        selectedTransponderState = text(),
        selectedClassNameState = text(),
        pitBoardReturnToState = pitBoardReturnTo,
        intercomReturnToState = intercomReturnTo,
        runResultSectionIdState = text(),
        runResultReportKeyState = text(),
        runResultReportTypeState = text(),
        runResultLabelState = text(),
        pickedTeamPilotNameState = text(),
        pickedTeamPilotTransponderState = text(),
        pickedTeamPilotClassNameState = text(),
        pickedTeamPilotEventIdState = text(),
    )()
}

/**
 * Shows the event with this id; the card's own fields come with it when it is the one selected,
 * otherwise the detail fills the blank card from the event's metadata ([withMetadata]).
 */
internal fun openEventById(
    selectedEvent: MutableState<EventCard?>,
    selectedEventId: MutableState<String?>,
    currentStep: MutableState<MainActivity.AppStep>,
    id: String,
) {
    if (selectedEvent.value?.eventId != id) {
        selectedEvent.value = EventCard(id, "", "", "", "", "", "", "", "")
    }
    selectedEventId.value = id
    currentStep.value = MainActivity.AppStep.EVENT_DETAIL
}

/** The card of an event opened by its id, from its metadata (start date "dd.mm.yyyy" or "yyyy-mm-dd"). */
internal fun EventCard.withMetadata(metadata: EventMetadata): EventCard {
    val date = metadata.startDate.split('.', '-').let { if (it.first().length == 4) it.reversed() else it }
    val month = date.getOrNull(1)?.toIntOrNull()?.let { Month.of(it).getDisplayName(TextStyle.SHORT, Locale.ENGLISH) }
    return copy(
        name = metadata.eventName, organizer = metadata.organizer, location = metadata.hostName,
        dayFrom = date.first(), monthFrom = month.orEmpty(), yearFrom = date.getOrNull(2).orEmpty(),
    )
}

/**
 * The races tab and the top-level back: the events list again, with no event card shown and no
 * invite code waiting. The selected event id stays, as the team screen and the live service use it.
 */
internal fun menuStepAction(
    activity: MainActivity,
    selectedEvent: MutableState<EventCard?>,
    selectedEventId: MutableState<String?>,
    currentStep: MutableState<MainActivity.AppStep>,
    prefilledInviteCode: MutableState<String?>,
) {
    selectedEvent.value = null
    prefilledInviteCode.value = null
    activity.pendingInviteCode = null
    currentStep.value = MainActivity.AppStep.EVENTS
}

/**
 * A competitor tapped on the live table opens the pit board, which needs an account: without a
 * session the login comes first and returns to the current step.
 */
internal fun menuTelemetryAction(
    selectedEvent: MutableState<EventCard?>,
    selectedEventId: MutableState<String?>,
    session: State<Session?>,
    currentStep: MutableState<MainActivity.AppStep>,
    loginReturnTo: MutableState<MainActivity.AppStep>,
    activity: MainActivity,
    telemetry: CompetitorTelemetry,
) {
    if (session.value == null) {
        loginReturnTo.value = currentStep.value
        currentStep.value = MainActivity.AppStep.LOGIN
        return
    }
    selectedEvent.value?.let { selectedEventId.value = it.eventId }
    currentStep.value = MainActivity.AppStep.PIT_BOARD
}
