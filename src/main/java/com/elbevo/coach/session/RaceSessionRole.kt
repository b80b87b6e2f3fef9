/*
 * Lists the roles a session member can hold, each with a dotted key, an icon and audio and alert
 * flags, and maps each role one-to-one onto an intercom role.
 */
package com.elbevo.coach.session

import com.elbevo.coach.intercom.IntercomRole
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Values are encoded by their SerialName, so JSON carries "pilot" or "audience" rather than the
 * constant names.
 */
@Serializable
enum class RaceSessionRole(
    val chave: String,
    val icon: String,
    /** `true` para perfis que falam no canal; `false` para AUDIENCE. */
    val canPublishAudio: Boolean,
    /** `true` para perfis que recebem alertas. */
    val receivesAlerts: Boolean,
) {
    @SerialName("pilot") PILOT("equipa.piloto", "🏎️", canPublishAudio = true, receivesAlerts = true),
    @SerialName("coach") COACH("equipa.coach", "⏱️", canPublishAudio = true, receivesAlerts = true),
    @SerialName("mechanic") MECHANIC("equipa.mecanico", "🔧", canPublishAudio = true, receivesAlerts = true),
    /**
     * SPOTTER is the only role that publishes audio without receiving alerts.
     */
    @SerialName("spotter") SPOTTER("equipa.spotter", "🔭", canPublishAudio = true, receivesAlerts = false),
    // Audiencia nunca publica audio nem recebe alertas.
    @SerialName("audience") AUDIENCE("equipa.audiencia", "🎧", canPublishAudio = false, receivesAlerts = false);

    /**
     * The when has no else branch, so a new constant will not compile until it gets an intercom
     * mapping.
     */
    fun toIntercomRole(): IntercomRole = when (this) {
        PILOT -> IntercomRole.PILOT
        COACH -> IntercomRole.COACH
        MECHANIC -> IntercomRole.MECHANIC
        SPOTTER -> IntercomRole.SPOTTER
        AUDIENCE -> IntercomRole.AUDIENCE
    }
}
