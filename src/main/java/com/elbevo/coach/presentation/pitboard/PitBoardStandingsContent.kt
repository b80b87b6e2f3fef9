/*
 * Captures every input PitBoardStandings needs and exposes it as a parameterless composable, so
 * the standings screen can be handed around as a plain content slot. The instance holds the values
 * it was built with, and each invocation renders from those stored values.
 */
package com.elbevo.coach.presentation.pitboard

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.elbevo.coach.domain.model.CompetitorTelemetry

private class PitBoardStandingsContent(
    private val snapshot: com.elbevo.coach.domain.model.RaceSnapshot,
    private val myTransponder: String?,
    private val follow: FollowUi,
    private val onFollowToggle: (CompetitorTelemetry) -> Unit,
    private val onPickMe: (CompetitorTelemetry) -> Unit,
    private val onPitCall: (CompetitorTelemetry) -> Unit,
    private val onPitBoardTap: (CompetitorTelemetry) -> Unit,
    private val onBack: () -> Unit,
    private val onRefresh: () -> Unit,
    private val hasPitLane: Boolean,
    private val competitors: List<CompetitorTelemetry>,
    private val onSuggest: (CompetitorTelemetry) -> Unit,
    private val modifier: Modifier
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The arguments are positional, so their order here must match the parameter order of
        // PitBoardStandings. Adding or reordering a field means updating this call in step.
        PitBoardStandings(
            snapshot,
            myTransponder,
            follow,
            onFollowToggle,
            onPickMe,
            onPitCall,
            onPitBoardTap,
            onBack,
            onRefresh,
            hasPitLane,
            competitors,
            onSuggest,
            modifier
        )
    }
}
