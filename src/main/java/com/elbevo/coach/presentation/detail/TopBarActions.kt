/*
 * Provides the top bar's two actions: a sync button calling viewModel.sincronizar and a heart that
 * calls onFavToggle. aSincronizar is a State read during composition, so the sync button follows
 * it as it changes. isFavorite is a plain Boolean captured at construction, so the heart changes
 * only when a new instance is built with the new value.
 */
package com.elbevo.coach.presentation.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.PitwallDimGray
import com.elbevo.coach.presentation.theme.PitwallGray
import com.elbevo.coach.presentation.theme.RacingGreen
import com.elbevo.coach.presentation.theme.RacingRed

internal class TopBarActions(
    private val viewModel: EventDetailViewModel,
    private val onFavToggle: () -> Unit,
    private val aSincronizar: State<Boolean>,
    private val isFavorite: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Sync button is disabled and shows a spinner while a sync is running.
        IconButton(
            onClick = viewModel::sincronizar,
            enabled = !aSincronizar.value,
        ) {
            if (aSincronizar.value) {
                // A 20 dp spinner with a 2 dp stroke fits inside the button where the Refresh icon
                // otherwise sits.
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = RacingGreen,
                    strokeWidth = 2.dp,
                )
            } else {
                Icon(Icons.Default.Refresh, contentDescription = "Sincronizar", tint = PitwallGray)
            }
        }
        // Filled RacingRed heart when isFavorite is true, grey outline otherwise; clicking only
        // calls onFavToggle, so the new state must return through isFavorite.
        IconButton(onClick = onFavToggle) {
            Icon(
                imageVector = if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                contentDescription = t("detalhe.favorito"),
                tint = if (isFavorite) RacingRed else PitwallDimGray,
            )
        }
    }
}
