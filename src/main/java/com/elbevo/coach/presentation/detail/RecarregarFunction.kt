/*
 * Wraps the view model's reload call as a plain no-argument function value.
 */
package com.elbevo.coach.presentation.detail

internal class RecarregarFunction(
    private val receiver: EventDetailViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.recarregar()
    }
}
