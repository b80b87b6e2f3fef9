/*
 * Forwards each Boolean it receives to viewModel.setAnnounceFrontCar, so it can be passed as a
 * (Boolean) -> Unit.
 */
package com.elbevo.coach.intercom

internal class AnnounceFrontCarSetter(
    private val viewModel: IntercomViewModel,
) : (Boolean) -> Unit {
    override operator fun invoke(value: Boolean) {
        viewModel.setAnnounceFrontCar(value)
    }
}
