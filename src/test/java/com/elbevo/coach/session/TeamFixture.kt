/*
 * Builds the signed-in device pieces the session tests share, plus a wait over the view model's
 * state. TeamDevice signs in on construction and creates its view model lazily, blocking until the
 * first load ends; until wraps waitFor and adds the current state to a timeout failure.
 */
package com.elbevo.coach.session

import com.elbevo.coach.account.AccountRepository
import com.elbevo.coach.auth.Device
import com.elbevo.coach.auth.waitFor
import com.elbevo.coach.data.repository.LiveTelemetryRepository
import com.elbevo.coach.data.repository.PassRepository
import com.elbevo.coach.i18n.TextosDeFora
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.Dispatchers
import stubs.backend.BackendStandIn

/** A signed-in device with the team pieces the app builds: repository, team config and view model. */
class TeamDevice(val backend: BackendStandIn, val email: String) {
    val device = Device(backend).also { it.signIn(email) }
    val repository = RaceSessionRepository(device.client, device.json, backend.url, Dispatchers.IO)
    /**
     * The team config and the view model share this repository.
     */
    val configuracao = ConfiguracaoDaEquipa(device.settings, LiveTelemetryRepository(), repository, device.auth, device.json)
    val textos = TextosDeFora(device.settings)
    /**
     * Looked up on each read; it throws if the backend has no user for the email.
     */
    val userId: String get() = backend.user(email)!!.id

    /**
     * Lazy, so grantTeamAccess can change the account before the first load; the first read blocks
     * until loading ends and the user id is known.
     */
    val viewModel by lazy {
        RaceSessionViewModel(
            repository, PassRepository(device.client, device.json, backend.url, Dispatchers.IO), device.auth,
            device.settings, configuracao, device.json, null, textos,
            AccountRepository(device.client, device.json, backend.url, testOnly = false),
        ).also { vm -> vm.until { !it.loading && it.currentUserId != null } }
    }

    /** Team access by the test alone: the stand-in never sells a pass; an admin account is unlimited. */
    fun grantTeamAccess() {
        // Sets the plan and a subscription end 30 days from now on the backend's user record.
        backend.user(email)!!.apply { plan = "admin"; subscribedUntil = Instant.now().plus(30, ChronoUnit.DAYS) }
    }
}

/**
 * Returns the state read after done held, which may already be newer than the one that passed.
 */
fun RaceSessionViewModel.until(what: String = "the team state", done: (RaceSessionUiState) -> Boolean): RaceSessionUiState {
    try {
        waitFor(what) { done(state.value) }
    } catch (e: AssertionError) {
        // Rethrown with the state at the timeout appended to the message.
        throw AssertionError("${e.message}: ${state.value}")
    }
    return state.value
}
