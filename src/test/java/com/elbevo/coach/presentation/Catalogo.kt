package com.elbevo.coach.presentation

import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.elbevo.coach.auth.Device
import com.elbevo.coach.data.remote.ElbeVoHttpApi
import com.elbevo.coach.data.remote.ElbeVoWebSocketClient
import com.elbevo.coach.data.repository.EventRepository
import org.robolectric.shadows.ShadowLooper
import stubs.backend.BackendStandIn

/**
 * What the catalogue screens' tests share: the app's own repositories on one "device" (fresh
 * settings, Room and favourites) against the backend stand-in; the caller starts the timing site.
 */
class Catalogo {
    val backend = BackendStandIn().start()
    val device = Device(backend)
    val settings get() = device.settings
    val database get() = device.database
    val favorites get() = device.favorites
    val events = EventRepository(ElbeVoHttpApi(), elbeVoLive = ElbeVoWebSocketClient())

    fun stop() = backend.stop()
}

fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) = waitUntil(timeoutMs) {
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}

fun ComposeTestRule.waitForNoText(text: String, timeoutMs: Long = 10_000) = waitUntil(timeoutMs) {
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
}

/** Waits for a view model's own work (DataStore, Room, backend) that no frame of the screen waits for. */
fun ComposeContentTestRule.waitFor(timeoutMs: Long = 5_000, condition: () -> Boolean) = waitUntil(timeoutMs) {
    ShadowLooper.idleMainLooper()
    condition()
}
