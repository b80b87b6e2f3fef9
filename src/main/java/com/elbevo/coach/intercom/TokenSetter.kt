/*
 * Wraps setToken on IntercomViewModel as a (String) -> Unit text-field callback.
 */
package com.elbevo.coach.intercom

class TokenSetter(
    private val viewModel: IntercomViewModel
) : (String) -> Unit {
    override fun invoke(token: String) {
        viewModel.setToken(token)
    }
}
