/*
 * Immutable connect-form values; by default the role is mechanic, the token and name are empty,
 * and no session is selected.
 */
package com.elbevo.coach.intercom

data class IntercomFormState(
    val url: String = "wss://intercom.example/pitwall-livekit",
    val token: String = "",
    val name: String = "",
    val role: IntercomRole = IntercomRole.MECHANIC,
    val selectedSessionId: String? = null,
    val advancedMode: Boolean = false,
    val loading: Boolean = false,
    val message: String? = null,
)
