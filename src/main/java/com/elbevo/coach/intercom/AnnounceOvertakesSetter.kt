/*
 * Forwards each Boolean it receives to viewModel.setAnnounceOvertakes, so it can be passed as a
 * (Boolean) -> Unit.
 */
package com.elbevo.coach.intercom

internal class AnnounceOvertakesSetter(
    private val viewModel: IntercomViewModel,
) : (Boolean) -> Unit {
    override operator fun invoke(value: Boolean) {
        viewModel.setAnnounceOvertakes(value)
    }
}
