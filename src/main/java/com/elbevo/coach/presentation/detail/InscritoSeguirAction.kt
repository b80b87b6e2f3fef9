/*
 * Binds onSeguir to one participant as a no-argument action for a row's tap.
 */
package com.elbevo.coach.presentation.detail

import com.elbevo.coach.data.remote.Participant

internal class InscritoSeguirAction(
    private val onSeguir: (Participant) -> Unit,
    private val inscrito: Participant,
) : () -> Unit {
    override fun invoke() {
        onSeguir(inscrito)
    }
}
