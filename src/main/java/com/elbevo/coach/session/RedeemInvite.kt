/*
 * Redeems an invite code on the view model's state. Blank codes are ignored; otherwise a checking
 * message shows first, then the repository result either puts the joined session first and selects
 * it, or stores a readable error.
 */
package com.elbevo.coach.session

import com.elbevo.coach.intercom.CoachRelay
import kotlinx.coroutines.flow.update

internal suspend fun RaceSessionViewModel.redeemCode(code: String) {
    // Empty or whitespace-only codes return without touching state.
    if (code.isBlank()) return

    _state.update {
        it.copy(
            inviteMessage = textosDeFora("equipa.a_verificar_convite"),
            inviteAccepted = false
        )
    }

    // On success, a roster-changed notice goes out only if an intercom engine exists, then members
    // reload.
    repository.redeemInvite(code).fold(
        onSuccess = { joined ->
            val joinedSession = joined.session
            _state.update { current ->
                // Joined session goes first; duplicates by id are dropped
                val sessions = (listOf(joinedSession) + current.sessions).distinctBy { it.id }
                // The acceptance text falls back to the session id when the class name is blank.
                current.copy(
                    sessions = sessions,
                    selectedId = joinedSession.id,
                    message = null,
                    inviteMessage = textosDeFora(
                        "equipa.convite_aceite",
                        joinedSession.className.ifBlank { joinedSession.id }
                    ),
                    inviteAccepted = true
                )
            }
            intercomEngine?.sendData(CoachRelay.rosterChangedJson())
            loadMembers()
        },
        onFailure = { error ->
            val message = readableMessage(error)
            _state.update {
                // The same error text fills both messages, and acceptance stays false.
                it.copy(
                    message = message,
                    inviteMessage = message,
                    inviteAccepted = false
                )
            }
        }
    )
}
