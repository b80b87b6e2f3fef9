package com.elbevo.coach.presentation.pitboard

import com.elbevo.coach.data.local.FollowedPilot
import com.elbevo.coach.domain.model.CompetitorTelemetry
import com.elbevo.coach.engine.FollowMode
import com.elbevo.coach.engine.followKey
import com.elbevo.coach.presentation.follow.matches

/**
 * Estado de seguimento exposto à Vista: o modo, as chaves seguidas e os
 * pilotos seguidos.
 */
data class FollowUi(
    val mode: FollowMode = FollowMode.OFF,
    val keys: Set<String> = emptySet(),
    val pilots: Set<FollowedPilot> = emptySet(),
) {
    /**
     * Se este piloto é seguido: nunca em OFF, sempre em ALL e, em SELECTED,
     * quando corresponde a um piloto seguido ou a sua chave está nas chaves.
     */
    fun follows(c: CompetitorTelemetry): Boolean =
        when (mode) {
            // OFF ignores keys and pilots even when they are not empty.
            FollowMode.OFF -> false
            FollowMode.ALL -> true
            // Either source is enough, so a pilot stays followed while its key or a matching
            // followed pilot remains. With both sets empty, nothing is followed.
            FollowMode.SELECTED ->
                pilots.any { it.matches(c) } || c.followKey() in keys
        }
}
