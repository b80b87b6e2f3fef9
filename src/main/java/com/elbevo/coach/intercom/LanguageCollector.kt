/*
 * Copies the language of each emitted settings value into the engine, so later announcements use
 * it.
 */
package com.elbevo.coach.intercom

import com.elbevo.coach.data.local.AppSettings

import kotlinx.coroutines.flow.FlowCollector

internal class LanguageCollector(
    private val engine: IntercomEngine
) : FlowCollector<AppSettings> {
    override suspend fun emit(settings: AppSettings) {
        engine.currentLanguage = settings.language
    }
}
