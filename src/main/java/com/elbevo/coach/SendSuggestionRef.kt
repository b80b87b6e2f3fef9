/*
 * Forwards the given suggestion text unchanged to PitBoardViewModel.sendSuggestion on each call.
 */
package com.elbevo.coach

import com.elbevo.coach.presentation.pitboard.PitBoardViewModel

internal class SendSuggestionRef(
    private val receiver: PitBoardViewModel,
) : (String) -> Unit {
    override fun invoke(text: String) {
        receiver.sendSuggestion(text)
    }
}
