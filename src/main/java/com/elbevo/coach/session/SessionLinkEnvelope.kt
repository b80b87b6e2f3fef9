/*
 * Wraps a single SessionLink under a "link" key for kotlinx serialization.
 */
package com.elbevo.coach.session

import kotlinx.serialization.Serializable

@Serializable
internal data class SessionLinkEnvelope(val link: SessionLink)
