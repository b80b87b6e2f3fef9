package com.elbevo.coach

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.elbevo.coach.auth.Session

private suspend fun clearPendingInviteCode(
    activity: MainActivity,
    session: State<Session?>,
    loginReturnTo: MutableState<MainActivity.AppStep>,
    currentStep: MutableState<MainActivity.AppStep>,
    prefilledInviteCode: MutableState<String?>,
) {
    // A null code is a no-op. Otherwise the code is dropped without being used.
    activity.pendingInviteCode?.let {
        activity.pendingInviteCode = null
    }
}
