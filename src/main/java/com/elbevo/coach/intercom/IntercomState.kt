package com.elbevo.coach.intercom

/**
 * Defaults describe a disconnected listener: AUDIENCE role, mic and speaker off, nobody present.
 */
data class IntercomState(
    val connection: IntercomConnection = IntercomConnection.DISCONNECTED,
    val role: IntercomRole = IntercomRole.AUDIENCE,
    val micEnabled: Boolean = false,
    val speakerOn: Boolean = false,
    val outputDevice: String? = null,
    val participants: List<Participant> = emptyList(),
    val incomingAudioLevel: Float = 0f,
    val isReceivingAudio: Boolean = false,
    val activeSpeakerName: String? = null,
) {
    val canPublishAudio: Boolean get() = role.canPublishAudio

    /** O microfone só fica ligado se o papel puder publicar áudio. */
    fun withRequestedMic(enabled: Boolean): IntercomState =
        copy(micEnabled = enabled && canPublishAudio)

    companion object {
        // The mic starts on only for roles that can publish, so AUDIENCE connects muted.
        fun connecting(role: IntercomRole): IntercomState = IntercomState(
            connection = IntercomConnection.CONNECTING,
            role = role,
            micEnabled = role.canPublishAudio,
        )
    }
}
