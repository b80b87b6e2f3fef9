/*
 * Wraps setAdvancedMode on IntercomViewModel as a (Boolean) -> Unit callback for a switch.
 */
package com.elbevo.coach.intercom

class AdvancedModeSetter(
    private val viewModel: IntercomViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setAdvancedMode(enabled)
    }
}
