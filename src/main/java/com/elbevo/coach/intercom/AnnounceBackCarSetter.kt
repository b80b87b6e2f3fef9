/*
 * Forwards each Boolean it receives to viewModel.setAnnounceBackCar, so it can be passed as a
 * (Boolean) -> Unit.
 */
package com.elbevo.coach.intercom

internal class AnnounceBackCarSetter(
    private val viewModel: IntercomViewModel,
) : (Boolean) -> Unit {
    override operator fun invoke(value: Boolean) {
        viewModel.setAnnounceBackCar(value)
    }
}
