package com.elbevo.coach.presentation.settings

import kotlinx.coroutines.delay

// Refreshes the audio output every 1.5 seconds until the coroutine is cancelled.
internal suspend fun refreshSaidaDeAudio(onRefreshSaidaDeAudio: () -> Unit) {
    while (true) {
        // Refreshes before the first delay, so output updates without waiting.
        onRefreshSaidaDeAudio()
        delay(1500)
    }
}
