/*
 * Collects six of the view model's state flows into Compose state and passes them, along with
 * callbacks, to LiveTimingScreen, so each new value recomposes the screen. The favorite toggle
 * goes down as a bound reference to the view model. The refresh and clear-message actions are
 * objects built from the view model. Rival, back, pit board, competitor and stop are handed
 * straight through from the caller.
 */
package com.elbevo.coach.presentation.live

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.elbevo.coach.ClearRefreshMessageRef
import com.elbevo.coach.ForceRefreshRef
import com.elbevo.coach.domain.model.CompetitorTelemetry

/**
 * A cronometragem ao vivo ligada ao [LiveTimingViewModel]: tabela, frescor, refresh forçado e
 * favoritos. O rival e a navegação (voltar, pit board, parar) ficam com quem chama.
 */
@Composable
fun LiveTimingHost(
    viewModel: LiveTimingViewModel,
    myTransponder: String?,
    rivalTransponder: String?,
    onSetRival: (String?) -> Unit,
    onBack: () -> Unit,
    onPitBoard: () -> Unit,
    onOpenCompetitor: (CompetitorTelemetry) -> Unit,
    onStop: () -> Unit,
) {
    val snapshot by viewModel.snapshot.collectAsState()
    val connected by viewModel.connected.collectAsState()
    val lastSnapshotAt by viewModel.lastSnapshotAt.collectAsState()
    val refreshing by viewModel.refreshing.collectAsState()
    val refreshMessage by viewModel.refreshMessage.collectAsState()
    val favoritePilots by viewModel.favoritePilots.collectAsState()
    // remember(viewModel) builds the two wrapped actions once per view model and rebuilds them
    // only when a different view model is passed. Otherwise the screen gets the same instances on
    // every recomposition, so those parameters stay equal between passes.
    LiveTimingScreen(
        snapshot = snapshot,
        connected = connected,
        lastSnapshotAt = lastSnapshotAt,
        refreshing = refreshing,
        refreshMessage = refreshMessage,
        onRefreshMessageShown = remember(viewModel) { ClearRefreshMessageRef(viewModel) },
        myTransponder = myTransponder,
        rivalTransponder = rivalTransponder,
        favoritePilots = favoritePilots,
        onFavToggle = viewModel::togglePilotFavorite,
        onSetRival = onSetRival,
        onRefresh = remember(viewModel) { ForceRefreshRef(viewModel) },
        onBack = onBack,
        onPitBoard = onPitBoard,
        onOpenCompetitor = onOpenCompetitor,
        onStop = onStop,
    )
}
