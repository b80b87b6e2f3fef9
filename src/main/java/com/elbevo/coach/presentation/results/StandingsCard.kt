/*
 * Wraps the standings in a card with 12 dp rounded corners and the pitwall card color, as an item
 * of a lazy list. All data and callbacks go unchanged to StandingsRows, which draws one row per
 * result.
 */
package com.elbevo.coach.presentation.results

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.elbevo.coach.data.remote.LapMatrix
import com.elbevo.coach.data.remote.RunResult
import com.elbevo.coach.presentation.theme.pitwallCard

@Composable
internal fun LazyItemScope.StandingsCard(
    matrix: LapMatrix,
    bestLap: Double,
    winner: RunResult,
    isFav: (String) -> Boolean,
    onFavToggle: (String) -> Unit,
) {
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = pitwallCard),
    ) {
        StandingsRows(matrix, bestLap, winner, isFav, onFavToggle)
    }
}
