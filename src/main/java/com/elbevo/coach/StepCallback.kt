/*
 * Captures the activity and four Compose state holders so a screen can take a plain no-argument
 * callback; each call passes them, in constructor order, to menuStepAction.
 */
package com.elbevo.coach

import androidx.compose.runtime.MutableState
import com.elbevo.coach.data.remote.EventCard

internal class StepCallback(
    private val activity: MainActivity,
    private val selectedEvent: MutableState<EventCard?>,
    private val selectedEventId: MutableState<String?>,
    private val currentStep: MutableState<MainActivity.AppStep>,
    private val prefilledInviteCode: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = menuStepAction(activity, selectedEvent, selectedEventId, currentStep, prefilledInviteCode)
}
