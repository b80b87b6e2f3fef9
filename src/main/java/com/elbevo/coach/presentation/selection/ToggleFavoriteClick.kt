/*
 * Click handler that asks the view model to toggle the favorite status of the participant it
 * holds.
 */
package com.elbevo.coach.presentation.selection

import com.elbevo.coach.data.remote.Participant

internal class ToggleFavoriteClick(
    private val viewModel: PilotSelectionViewModel,
    private val participant: Participant
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleFavorite(participant)
    }
}
