/*
 * A composable content block that applies the theme chosen by themeMode and then renders the inner
 * screen content. It hands that content the activity, the expiry flag, the validity status, the
 * settings view model and a large set of state holders. Every navigation and selection value lives
 * in a MutableState created outside this class. The class only stores those references and passes
 * the same objects through, so writes made by the inner content reach whoever owns the states.
 * settingsState is the one read-only State among them.
 */
package com.elbevo.coach

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.elbevo.coach.data.local.AppSettings
import com.elbevo.coach.data.remote.EventCard
import com.elbevo.coach.data.repository.AppValidity
import com.elbevo.coach.presentation.settings.SettingsViewModel
import com.elbevo.coach.presentation.theme.PitwallTheme
import com.elbevo.coach.presentation.theme.ThemeMode

/**
 * The class uses themeMode itself and stores every other constructor value only to pass it on. The
 * MutableState fields are shared holders, so swapping one for a new state here would cut the inner
 * content off from the owner's copy.
 */
internal class MainActivityOnCreateContent(
    private val themeMode: ThemeMode,
    private val activity: MainActivity,
    private val expired: Boolean,
    private val validade: AppValidity,
    private val settingsViewModel: SettingsViewModel,
    private val pilotPickTargetSessionIdState: MutableState<String?>,
    private val currentStepState: MutableState<MainActivity.AppStep>,
    private val eventPickTargetSessionIdState: MutableState<String?>,
    private val eventPickChosenEventIdState: MutableState<String?>,
    private val pilotPickChosenEventIdState: MutableState<String?>,
    private val selectedEventState: MutableState<EventCard?>,
    private val selectedEventIdState: MutableState<String?>,
    private val loginReturnToState: MutableState<MainActivity.AppStep>,
    private val prefilledInviteCodeState: MutableState<String?>,
    private val settingsState: State<AppSettings>,
    private val showSubscriptionDialogState: MutableState<Boolean>,
    private val selectedPilotNameState: MutableState<String?>,
    private val selectedTransponderState: MutableState<String?>,
    private val selectedClassNameState: MutableState<String?>,
    private val pitBoardReturnToState: MutableState<MainActivity.AppStep>,
    private val intercomReturnToState: MutableState<MainActivity.AppStep>,
    private val runResultSectionIdState: MutableState<String?>,
    private val runResultReportKeyState: MutableState<String?>,
    private val runResultReportTypeState: MutableState<String?>,
    private val runResultLabelState: MutableState<String?>,
    private val pickedTeamPilotNameState: MutableState<String?>,
    private val pickedTeamPilotTransponderState: MutableState<String?>,
    private val pickedTeamPilotClassNameState: MutableState<String?>,
    private val pickedTeamPilotEventIdState: MutableState<String?>,
) : @Composable () -> Unit {
    // This must be composable because both PitwallTheme and OnCreateInnerContent are composables,
    // and each recomposition runs this body again with the same stored references.
    @Composable
    override fun invoke() {
        // Wrapping the content in PitwallTheme first applies the chosen theme to everything
        // OnCreateInnerContent draws.
        PitwallTheme(themeMode = themeMode) {
            // The arguments are positional, so their order must match OnCreateInnerContent's
            // parameters exactly. Many of them share the type MutableState<String?>, so a swapped
            // pair would still compile but send values to the wrong state.
            OnCreateInnerContent(
                activity,
                expired,
                validade,
                settingsViewModel,
                pilotPickTargetSessionIdState,
                currentStepState,
                eventPickTargetSessionIdState,
                eventPickChosenEventIdState,
                pilotPickChosenEventIdState,
                selectedEventState,
                selectedEventIdState,
                loginReturnToState,
                prefilledInviteCodeState,
                settingsState,
                showSubscriptionDialogState,
                selectedPilotNameState,
                selectedTransponderState,
                selectedClassNameState,
                pitBoardReturnToState,
                intercomReturnToState,
                runResultSectionIdState,
                runResultReportKeyState,
                runResultReportTypeState,
                runResultLabelState,
                pickedTeamPilotNameState,
                pickedTeamPilotTransponderState,
                pickedTeamPilotClassNameState,
                pickedTeamPilotEventIdState,
            )
        }
    }
}
