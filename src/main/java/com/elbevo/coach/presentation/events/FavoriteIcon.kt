/*
 * Draws a 20 dp heart icon, filled and red when isFavorite is true, outlined and gray otherwise.
 */
package com.elbevo.coach.presentation.events

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.pitwallDimGray
import com.elbevo.coach.presentation.theme.racingRed

@Composable
internal fun FavoriteIcon(isFavorite: Boolean) {
    Icon(
        if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
        contentDescription = t("comum.favorito"),
        tint = if (isFavorite) racingRed else pitwallDimGray,
        modifier = Modifier.size(20.dp),
    )
}
