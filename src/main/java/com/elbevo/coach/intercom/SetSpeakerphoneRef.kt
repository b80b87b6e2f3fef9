/*
 * Adapts setSpeakerphone into a Boolean-to-Unit function object, passing each argument through
 * unchanged.
 */
package com.elbevo.coach.intercom

// Function reference to IntercomViewModel.setSpeakerphone.
internal class SetSpeakerphoneRef(
    private val viewModel: IntercomViewModel,
) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        viewModel.setSpeakerphone(p1)
    }
}
