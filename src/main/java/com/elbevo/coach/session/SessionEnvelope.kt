/*
 * Serializable wrapper whose single field reads a RaceSession nested under the session key.
 */
package com.elbevo.coach.session

import kotlinx.serialization.Serializable

@Serializable
data class SessionEnvelope(val session: RaceSession)
