/*
 * Builds one RaceCoachEngine from the constructor arguments and hands it each snapshot. Analyses
 * come back through the onAnalysis callback passed in at construction.
 */
package com.elbevo.coach.ios

import com.elbevo.coach.data.local.AppLanguage
import com.elbevo.coach.domain.model.CoachAnalysis
import com.elbevo.coach.domain.model.RaceSnapshot
import com.elbevo.coach.engine.CoachConfig
import com.elbevo.coach.engine.RaceCoachEngine

/**
 * Wraps [RaceCoachEngine] for the iOS bridge, with a config that only
 * sets the language.
 */
class CoachEngineRunner(
    targetTransponder: String?,
    targetPilotName: String?,
    language: AppLanguage,
    onAnalysis: (CoachAnalysis) -> Unit,
) {
    private val engine = RaceCoachEngine(
        targetTransponder,
        targetPilotName,
        CoachConfig(language = language),
        onAnalysis,
    )

    fun setLanguage(language: AppLanguage) {
        // Copies the engine's current config, so any other settings already set on it stay as they
        // are and only the language is replaced.
        engine.setConfig(engine.config.copy(language = language))
    }

    fun onSnapshot(snapshot: RaceSnapshot) {
        engine.onSnapshot(snapshot)
    }
}
