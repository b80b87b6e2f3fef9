/*
 * Turns the local microphone on or off, records the user's choice, and publishes the resulting mic
 * state to engine state and over data. Enabling without permission only forces micEnabled false.
 */
package com.elbevo.coach.intercom

import kotlinx.coroutines.flow.update

//  MICROFONE
suspend fun IntercomEngine.setMicEnabled(enabled: Boolean) {
    if (enabled && !hasMicrophonePermission()) {
        _state.update { it.copy(micEnabled = false) }
        return
    }

    val applied = runCatching {
        room?.localParticipant?.setMicrophoneEnabled(enabled) == true
    }.getOrDefault(false)
    val actuallyEnabled = applied && enabled
    micMutedByUser = !enabled
    if (actuallyEnabled) {
        micRequested = true
        _micSessionActive.value = true
    }
    _state.update { it.copy(micEnabled = actuallyEnabled) }
    sendData(CoachRelay.micJson(!actuallyEnabled))
}
