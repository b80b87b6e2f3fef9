/*
 * Supplies a lazy-list item whose only content is an 8 dp vertical gap, half the height of the 16
 * dp spacer item.
 */
package com.elbevo.coach.presentation.championship

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The LazyItemScope receiver lets this be passed straight in as item content.
 */
val ChampionshipScreenLambda2: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(8.dp))
}
