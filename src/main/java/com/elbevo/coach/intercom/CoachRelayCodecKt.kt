@file:JvmName("CoachRelayCodecKt")

package com.elbevo.coach.intercom

import com.elbevo.coach.domain.model.CoachAnalysis
import com.elbevo.coach.domain.model.LineState

/**
 * Regra de fala crítica: estado MISSED / LOST / LAST_LAP ou perda de
 * posição (positionDelta < 0).
 */
internal fun CoachAnalysis.isCriticalPhrase(): Boolean =
    state == LineState.MISSED ||
        state == LineState.LOST ||
        state == LineState.LAST_LAP ||
        positionDelta < 0
