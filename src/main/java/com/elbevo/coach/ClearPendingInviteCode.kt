package com.elbevo.coach

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.elbevo.coach.auth.Session

internal suspend fun clearPendingInviteCode(
    activity: MainActivity,
    session: State<Session?>,
    loginReturnTo: MutableState<MainActivity.AppStep>,
    currentStep: MutableState<MainActivity.AppStep>,
    prefilledInviteCode: MutableState<String?>,
) {
    // A null code is a no-op. Otherwise the code goes to the team screen's redeem field, through
    // the login first when nobody is signed in, and is cleared so it is used once.
    activity.pendingInviteCode?.let {
        activity.pendingInviteCode = null
        prefilledInviteCode.value = it
        if (session.value == null) {
            loginReturnTo.value = MainActivity.AppStep.TEAM
            currentStep.value = MainActivity.AppStep.LOGIN
        } else {
            currentStep.value = MainActivity.AppStep.TEAM
        }
    }
}
