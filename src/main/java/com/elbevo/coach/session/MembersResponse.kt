package com.elbevo.coach.session

import kotlinx.serialization.Serializable

/** `{ members: RaceSessionMember[] }`. */
@Serializable
internal data class MembersResponse(
    val members: List<RaceSessionMember> = emptyList(),
)
