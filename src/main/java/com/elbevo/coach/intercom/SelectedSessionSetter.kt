/*
 * Wraps setSelectedSession on IntercomViewModel as a (String) -> Unit callback, passing empty text
 * unchanged.
 */
package com.elbevo.coach.intercom

class SelectedSessionSetter(
    private val viewModel: IntercomViewModel
) : (String) -> Unit {
    override fun invoke(session: String) {
        viewModel.setSelectedSession(session)
    }
}
