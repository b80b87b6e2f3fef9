/*
 * Wraps setRole on IntercomViewModel as an (IntercomRole) -> Unit callback.
 */
package com.elbevo.coach.intercom

class RoleSetter(
    private val viewModel: IntercomViewModel
) : (IntercomRole) -> Unit {
    override fun invoke(role: IntercomRole) {
        viewModel.setRole(role)
    }
}
