package com.elbevo.coach.service

import com.elbevo.coach.intercom.IntercomConnection
import com.elbevo.coach.intercom.IntercomState

/**
 * Mantém o modo intercom do áudio ativo enquanto a intercom não estiver desligada e, nesse
 * caso, atualiza a notificação com o texto da intercom.
 */
internal class IntercomStateObserver(
    private val service: PitwallForegroundService,
) {
    suspend operator fun invoke(state: IntercomState) {
        // Any state other than DISCONNECTED counts as on. The notification is only rewritten while
        // on, so disconnecting leaves its last text.
        val ligado = state.connection != IntercomConnection.DISCONNECTED
        service.audioEngine.setIntercomActive(ligado)
        if (ligado) service.updateNotification(service.intercomNotificationText())
    }
}
