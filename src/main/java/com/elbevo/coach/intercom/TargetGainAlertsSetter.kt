package com.elbevo.coach.intercom

/**
 * Lets a toggle's (Boolean) -> Unit callback reach setTargetGainAlerts directly.
 */
internal class TargetGainAlertsSetter(
    private val viewModel: IntercomViewModel,
) : (Boolean) -> Unit {
    override operator fun invoke(value: Boolean) {
        viewModel.setTargetGainAlerts(value)
    }
}
