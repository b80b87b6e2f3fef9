/*
 * Contract for speaking a coach message aloud, optionally in a given language.
 */
package com.elbevo.coach.intercom

import com.elbevo.coach.data.local.AppLanguage

interface CoachPhraseSpeaker {
    fun speak(
        message: String,
        language: AppLanguage? = null,
    )
}
