package com.elbevo.coach.engine

import com.elbevo.coach.data.local.AppLanguage

/** Ajustes dos alertas ao vivo. */
data class LiveAlertConfig(
    val enabled: Set<LiveAlertType> = LiveAlertType.DEFAULTS,
    val language: AppLanguage = AppLanguage.PT,
    /** Quanto o tempo da volta precisa mudar (em s) para narrar a tendência. */
    val trendThresholdSec: Double = 0.15,
    /** Gap (em s) abaixo do qual o piloto de trás é considerado ameaça. */
    val threatGapSec: Double = 1.5,
    /** Janela de voltas da tendência. */
    val trendWindowLaps: Int = 3,
)
