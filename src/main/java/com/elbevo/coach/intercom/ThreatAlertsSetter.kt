package com.elbevo.coach.intercom

/**
 * Lets a toggle's (Boolean) -> Unit callback reach setThreatAlerts directly.
 */
internal class ThreatAlertsSetter(
    private val viewModel: IntercomViewModel,
) : (Boolean) -> Unit {
    override operator fun invoke(value: Boolean) {
        viewModel.setThreatAlerts(value)
    }
}
