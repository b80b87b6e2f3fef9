/*
 * Adapts menuTelemetryAction to a CompetitorTelemetry consumer: the constructor captures the
 * selected event and its id, the session, the current and login-return steps, and the activity,
 * and each call passes them in that same order with the received telemetry last.
 */
package com.elbevo.coach

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.elbevo.coach.auth.Session
import com.elbevo.coach.data.remote.EventCard
import com.elbevo.coach.domain.model.CompetitorTelemetry

internal class TelemetryCallback(
    private val selectedEvent: MutableState<EventCard?>,
    private val selectedEventId: MutableState<String?>,
    private val session: State<Session?>,
    private val currentStep: MutableState<MainActivity.AppStep>,
    private val loginReturnTo: MutableState<MainActivity.AppStep>,
    private val activity: MainActivity,
) : (CompetitorTelemetry) -> Unit {
    override fun invoke(telemetry: CompetitorTelemetry) = menuTelemetryAction(selectedEvent, selectedEventId, session, currentStep, loginReturnTo, activity, telemetry)
}
