package com.elbevo.coach.intercom

/**
 * Lets a toggle's (Boolean) -> Unit callback reach setStablePaceAlerts directly.
 */
internal class StablePaceAlertsSetter(
    private val viewModel: IntercomViewModel,
) : (Boolean) -> Unit {
    override operator fun invoke(value: Boolean) {
        viewModel.setStablePaceAlerts(value)
    }
}
