/*
 * Draws one row of the lazy pilot list, with follow controls taken from followState. It computes
 * change flags for scope and index and can skip the whole row. Otherwise it resolves the
 * participant, works out its favorite match and its follow display, and keeps three actions in
 * remembered slots: follow, star and detail. Each action is rebuilt only when viewModel, pilot or,
 * for detail, onPilotSelected or state report a change. All of these feed PilotCard inside one
 * replace group, which is closed before any trace ends.
 */
package com.elbevo.coach.presentation.selection

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.elbevo.coach.data.local.FavoritePilotEntity
import com.elbevo.coach.data.remote.Participant
import com.elbevo.coach.engine.FollowMode
import com.elbevo.coach.engine.FollowState

/** Item content of the pilot list whose cards show follow controls. */
class PilotCardItemContentWithFollow(
    private val items: List<Participant>,
    private val viewModel: PilotSelectionViewModel,
    private val onPilotSelected: (Participant, String) -> Unit,
    private val state: PilotSelectionUiState,
    private val favorites: State<List<FavoritePilotEntity>>,
    private val followState: State<FollowState>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var currentChanged = changed
        // Missing scope bits (mask 6) are filled from the composer with 4 or 2. Missing index bits
        // (mask 0x30) are filled with 32 or 16.
        if (changed and 6 == 0) {
            currentChanged = currentChanged or (if (composer.changed(scope)) 4 else 2)
        }
        if (changed and 0x30 == 0) {
            currentChanged = currentChanged or (if (composer.changed(index)) 32 else 16)
        }

        // Neither scope nor index changed: reuse the previous composition.
        if ((currentChanged and 0x93 == 0x92) && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                currentChanged,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
            )
        }

        // Throws if index is outside items.
        val pilot = items[index]

        composer.startReplaceGroup(2077719086)
        // Same favorite rule as the plain row: first a trimmed, case-insensitive name match, then
        // an exact transponder match after trimming. Each is checked only when the pilot's value
        // is not blank.
        val isFav = favorites.value.any { fav ->
            if (pilot.name.isNotBlank() &&
                fav.name.equals(pilot.name.trim(), ignoreCase = true)) true
            else if (pilot.transponder.isNotBlank() &&
                fav.transponder == pilot.transponder.trim()) true
            else false
        }

        // This value is the same for every row, since it depends only on the current follow mode.
        val showFollowCheckbox = followState.value.mode ==
            FollowMode.SELECTED
        // Unlike showFollowCheckbox, this is decided per pilot.
        val isFollowSelected = followState.value.follows(pilot)

        composer.startReplaceGroup(898327200)
        // Each remembered action sits in its own replace group, so its slot stays apart from the
        // other two.
        val onFollow = composer.changedInstance(viewModel) or composer.changedInstance(pilot)
        val followValue = composer.rememberedValue()
        // Composer.Empty marks a slot never written, so the first composition always builds the
        // lambda.
        val follow = if (onFollow || followValue == Composer.Empty) {
            val created: () -> Unit = { viewModel.toggleFollow(pilot) }
            composer.updateRememberedValue(created)
            created
        } else { followValue as () -> Unit }
        composer.endReplaceGroup()

        composer.startReplaceGroup(898330075)
        val onStar = composer.changedInstance(viewModel) or composer.changedInstance(pilot)
        val starValue = composer.rememberedValue()
        val star = if (onStar || starValue == Composer.Empty) {
            val created: () -> Unit = { viewModel.toggleFavorite(pilot) }
            composer.updateRememberedValue(created)
            created
        } else { starValue as () -> Unit }
        composer.endReplaceGroup()

        composer.startReplaceGroup(898332675)
        val onDetail = composer.changed(onPilotSelected) or
            composer.changedInstance(state) or composer.changedInstance(pilot)
        val detailValue = composer.rememberedValue()
        val detail = if (onDetail || detailValue == Composer.Empty) {
            // state.eventId is read at click time from the state captured here.
            val created: () -> Unit = { onPilotSelected(pilot, state.eventId) }
            composer.updateRememberedValue(created)
            created
        } else { detailValue as () -> Unit }
        composer.endReplaceGroup()

        // The follow action is passed even when the checkbox is hidden.
        PilotCard(pilot, isFav, showFollowCheckbox, isFollowSelected, follow, star, detail, composer, 0, 0)

        // Closes the group opened before the favorite check.
        composer.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    }
}
