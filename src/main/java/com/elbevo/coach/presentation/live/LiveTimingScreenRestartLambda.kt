/*
 * Holds every argument of one live timing screen call, including its change and default flags, so
 * the call can be run again later with a new composer and flags.
 */
package com.elbevo.coach.presentation.live

import androidx.compose.runtime.Composer
import com.elbevo.coach.data.local.FavoritePilotEntity
import com.elbevo.coach.data.repository.ConnectionState
import com.elbevo.coach.domain.model.RaceSnapshot

/**
 * Recomposition entry for the live timing screen: replays the captured arguments
 * with the composer and change flags it is invoked with.
 */
class LiveTimingScreenRestartLambda(
    val snapshot: RaceSnapshot?,
    val connectionState: ConnectionState,
    val updatedAtMs: Long?,
    val enabled: Boolean,
    val title: String?,
    val onAction: () -> Unit,
    val myTransponder: String?,
    val rivalTransponder: String?,
    val favoritePilots: List<FavoritePilotEntity>,
    val onFavToggle: (String, String) -> Unit,
    val onSetRival: (String?) -> Unit,
    val onPrimaryAction: () -> Unit,
    val onSecondaryAction: () -> Unit,
    val onTertiaryAction: () -> Unit,
    val onSelect: (String) -> Unit,
    val onFinalAction: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Both arguments arrive untyped, and the casts throw ClassCastException unless they are a
     * Composer and an Int.
     */
    override fun invoke(composer: Any?, changedFlags: Any?): Any? {
        // All nineteen captured values are passed in constructor order, followed by the composer
        // and flags, and whatever restartLiveTimingScreen returns is returned.
        return restartLiveTimingScreen(
            snapshot, connectionState, updatedAtMs, enabled, title, onAction, myTransponder,
            rivalTransponder, favoritePilots, onFavToggle, onSetRival, onPrimaryAction, onSecondaryAction,
            onTertiaryAction, onSelect, onFinalAction, changed, changed1, defaults,
            composer as Composer, changedFlags as Int
        )
    }
}
