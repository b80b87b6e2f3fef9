/*
 * A no-argument function value that calls PitBoardViewModel.toggleTts once per call.
 */
package com.elbevo.coach

import com.elbevo.coach.presentation.pitboard.PitBoardViewModel

internal class ToggleTtsRef(
    private val receiver: PitBoardViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.toggleTts()
    }
}
