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
    /** Why the last connect failed, for the screen; null when it did not. */
    val engineError: String? = null,
) {
    val canPublishAudio: Boolean get() = role.canPublishAudio

    val connected: Boolean get() = connection == IntercomConnection.CONNECTED

    /** Ligado agora: a sala está aberta e os dados que chegam podem seguir para ela. */
    val agora: Boolean get() = connected

    /** Mais alguém na sala além de mim. */
    val hasPresence: Boolean get() = participants.size > 1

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
