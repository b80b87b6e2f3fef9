package com.elbevo.coach.intercom

import com.elbevo.coach.data.local.AppLanguage
import com.elbevo.coach.engine.RaceAudioEngine
import javax.inject.Inject

/** Habla frases con el motor de audio de carrera, en el idioma elegido. */
class RaceAudioPhraseSpeaker @Inject constructor(
    private val audioEngine: RaceAudioEngine,
) : CoachPhraseSpeaker {
    /**
     * Forwards the message and language on every call; this class keeps no language of its own.
     */
    override fun speak(message: String, language: AppLanguage?) {
        audioEngine.speak(message, language)
    }
}
