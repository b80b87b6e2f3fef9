/*
 * Turns viewModel.recarregar into a function object passed where callbacks are expected.
 */
package com.elbevo.coach.presentation.detail

internal class RecarregarRef2(
    private val viewModel: EventDetailViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.recarregar()
    }
}
