/*
 * Wraps setName on IntercomViewModel as a (String) -> Unit text-field callback.
 */
package com.elbevo.coach.intercom

class NameSetter(
    private val viewModel: IntercomViewModel
) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.setName(name)
    }
}
