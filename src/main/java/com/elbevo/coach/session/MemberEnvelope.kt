package com.elbevo.coach.session

import kotlinx.serialization.Serializable

/** `{ member: RaceSessionMember }`. */
@Serializable
internal data class MemberEnvelope(
    val member: RaceSessionMember,
)
