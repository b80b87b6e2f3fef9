/*
 * Forwards each Boolean it receives to viewModel.setAnnounceLapTime, so it can be passed as a
 * (Boolean) -> Unit.
 */
package com.elbevo.coach.intercom

internal class AnnounceLapTimeSetter(
    private val viewModel: IntercomViewModel,
) : (Boolean) -> Unit {
    override operator fun invoke(value: Boolean) {
        viewModel.setAnnounceLapTime(value)
    }
}
