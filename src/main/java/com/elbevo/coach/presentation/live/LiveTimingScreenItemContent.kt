/*
 * Builds one row of the live timing list. It reads the competitor at the index, derives the mine,
 * rival, favourite and session-best flags from the captured lists and transponders, and passes
 * them with the leader's lap count to LiveRow. The favourite, sheet and rival click actions are
 * kept in remembered slots. Each is rebuilt only when the values it captures change, so unchanged
 * rows keep the same action instances.
 */
package com.elbevo.coach.presentation.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.elbevo.coach.data.local.FavoritePilotEntity
import com.elbevo.coach.domain.model.CompetitorTelemetry
import kotlin.jvm.internal.Lambda

/** Item content of the live timing list: works out the row's highlight flags and remembered actions, then draws the row. */
class LiveTimingScreenItemContent(
    private val items: List<CompetitorTelemetry>,
    private val favoritePilots: List<FavoritePilotEntity>,
    private val myTransponder: String?,
    private val rivalTransponder: String?,
    private val sessionBest: Double?,
    private val leaderLaps: Int,
    private val onFavToggle: (String, String) -> Unit,
    private val onSetRival: (String?) -> Unit,
    private val sheetCompetitor: MutableState<CompetitorTelemetry?>
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changedFlags: Int) {
        sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
        var dirty: Int
        // If the caller left the scope and index bits unset, the composer checks them itself: the
        // scope gives 4 if it changed and 2 if not, and the index gives 32 or 16.
        if ((changedFlags and 6) == 0) {
            dirty = changedFlags or (if (composer.changed(scope)) 4 else 2)
        } else {
            dirty = changedFlags
        }
        if ((changedFlags and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The row is skipped only when the masked flags equal 146 and the composer allows
        // skipping. For example, changedFlags 0 with an unchanged scope and index gives dirty 18,
        // so the row is drawn.
        if ((dirty and 147) != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-1091073711, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)")
            }
            val competitor = items[index]
            composer.startReplaceGroup(-2093610002)
            // A favourite matches by non-blank name (case-insensitive) or by non-blank transponder
            var isFavorite = false
            for (favorite in favoritePilots) {
                // Stored names are not trimmed, only the pilot name is, and the first match ends
                // the loop.
                if (!favorite.name.isBlank() && favorite.name.equals(competitor.pilotName.trim(), ignoreCase = true)) {
                    isFavorite = true
                    break
                }
                if (!favorite.transponder.isBlank() && favorite.transponder == competitor.transponder.trim()) {
                    isFavorite = true
                    break
                }
            }
            // A null own or rival transponder leaves its flag false, and both comparisons are
            // exact, with no trimming.
            val isMine = myTransponder != null && competitor.transponder == myTransponder
            val isRival = rivalTransponder != null && competitor.transponder == rivalTransponder
            // This is exact Double equality, so every competitor tying the session best is
            // flagged, and none is flagged when sessionBest is null.
            val isSessionBest = sessionBest != null && competitor.bestLapSec == sessionBest
            val laps = leaderLaps
            composer.startReplaceGroup(-483154347)
            // The action is rebuilt when onFavToggle or the competitor changes; otherwise the
            // remembered instance is reused.
            val favChanged = composer.changed(onFavToggle) or composer.changedInstance(competitor)
            var favValue = composer.rememberedValue()
            if (favChanged || favValue === Composer.Empty) {
                favValue = LiveTimingScreenFavToggleAction(onFavToggle, competitor)
                composer.updateRememberedValue(favValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onFavClick = favValue as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-483151775)
            // This action is keyed only on the competitor instance.
            val competitorChanged = composer.changedInstance(competitor)
            var sheetValue = composer.rememberedValue()
            if (competitorChanged || sheetValue === Composer.Empty) {
                sheetValue = LiveTimingScreenOpenSheetAction(competitor, sheetCompetitor)
                composer.updateRememberedValue(sheetValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onRowClick = sheetValue as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-483146024)
            // The rival action decides whether to set or clear from the transponders it captured,
            // so all four inputs key it. With a stale rivalTransponder, a click would set the
            // rival again instead of clearing it.
            val rivalChanged = composer.changedInstance(competitor) or composer.changed(myTransponder) or
                composer.changed(onSetRival) or composer.changed(rivalTransponder)
            var rivalValue = composer.rememberedValue()
            if (rivalChanged || rivalValue === Composer.Empty) {
                rivalValue = LiveTimingScreenRivalToggleAction(competitor, myTransponder, onSetRival, rivalTransponder)
                composer.updateRememberedValue(rivalValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onRivalClick = rivalValue as () -> Unit
            composer.endReplaceGroup()
            LiveRow(competitor, isMine, isRival, isFavorite, isSessionBest, laps, onFavClick, onRowClick, onRivalClick, composer, 0, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
                return
            }
            return
        }
        // Nothing changed and skipping is allowed, so the previous row output stays.
        composer.skipToGroupEnd()
    }
}
