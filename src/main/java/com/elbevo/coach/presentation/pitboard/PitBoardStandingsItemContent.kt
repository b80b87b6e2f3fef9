/*
 * Builds the composable for a single standings row in a lazy list, looked up by index into items.
 * It derives the row's flags from the follow state and the device's transponder. It wires taps to
 * the follow and pick-me callbacks, and a third tap writes the competitor into the shared sheet
 * state.
 */
package com.elbevo.coach.presentation.pitboard

import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.elbevo.coach.domain.model.CompetitorTelemetry

private class PitBoardStandingsItemContent(
    private val items: List<CompetitorTelemetry>,
    private val myTransponder: String?,
    private val follow: FollowUi,
    private val leaderLaps: Int,
    private val onFollowToggle: (CompetitorTelemetry) -> Unit,
    private val onPickMe: (CompetitorTelemetry) -> Unit,
    private val sheetCompetitorState: MutableState<CompetitorTelemetry?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Placement changes, such as position swaps, animate over a 450 ms tween. This needs the
        // LazyItemScope receiver, which is why the scope is passed in.
        val modifier = with(scope) { Modifier.animateItemPlacement(tween(450)) }
        // The null check stops a null myTransponder from matching a competitor whose transponder
        // is also null.
        val isMe = myTransponder != null && item.transponder == myTransponder
        // The three follow flags are, in order: followed at all; followed while the mode is
        // SELECTED; and the mode is anything but ALL. For example, SELECTED with a followed item
        // gives true, true, true.
        StandingRow(
            item,
            isMe,
            follow.follows(item),
            follow.mode == com.elbevo.coach.engine.FollowMode.SELECTED &&
                follow.follows(item),
            follow.mode != com.elbevo.coach.engine.FollowMode.ALL,
            leaderLaps,
            { onFollowToggle(item) },
            { onPickMe(item) },
            { sheetCompetitorState.value = item },
            modifier
        )
    }
}
