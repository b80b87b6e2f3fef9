package com.elbevo.coach.presentation.selection

import com.elbevo.coach.data.local.FollowedPilot
import com.elbevo.coach.data.remote.Participant
import com.elbevo.coach.engine.FollowMode
import com.elbevo.coach.presentation.follow.matches

/** Follow-selection: follow mode, followed keys and followed pilots. */
data class FollowPilotsUiState(
    val mode: FollowMode = FollowMode.OFF,
    val followedKeys: Set<String> = emptySet(),
    val followedPilots: Set<FollowedPilot> = emptySet()
) {
    /** Whether [participant] is followed (by [followedPilots] or by its follow key in [followedKeys]). */
    fun follows(participant: Participant): Boolean = followedPilots.any { it.matches(participant) } || participant.followKey() in followedKeys
}
