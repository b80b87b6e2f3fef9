/*
 * A function value that takes a CompetitorTelemetry entry and passes it to
 * PitBoardViewModel.toggleFollow, so one callback serves every competitor.
 */
package com.elbevo.coach

import com.elbevo.coach.domain.model.CompetitorTelemetry
import com.elbevo.coach.presentation.pitboard.PitBoardViewModel

internal class ToggleFollowRef(
    private val receiver: PitBoardViewModel,
) : (CompetitorTelemetry) -> Unit {
    override fun invoke(competitor: CompetitorTelemetry) {
        receiver.toggleFollow(competitor)
    }
}
