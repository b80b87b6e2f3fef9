/*
 * Click action that calls sincronizar on the held view model.
 */
package com.elbevo.coach.presentation.events

import kotlin.Unit

internal class SincronizarAction(private val viewModel: EventsViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.sincronizar()
    }
}
