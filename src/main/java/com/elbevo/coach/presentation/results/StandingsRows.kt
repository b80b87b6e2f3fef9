/*
 * Draws one standings row per result in the lap matrix, in list order. Each row gets the overall
 * best lap and its gap to the winner from diferencaPara. It also gets its favourite state from
 * isFav, looked up by driver, and a toggle bound to that driver.
 */
package com.elbevo.coach.presentation.results

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elbevo.coach.data.remote.LapMatrix
import com.elbevo.coach.data.remote.RunResult
import com.elbevo.coach.presentation.theme.pitwallDivider

@Composable
internal fun ColumnScope.StandingsRows(
    matrix: LapMatrix,
    bestLap: Double,
    winner: RunResult,
    isFav: (String) -> Boolean,
    onFavToggle: (String) -> Unit,
) {
    matrix.results.forEachIndexed { index, result ->
        if (index > 0) {
            // Drawn before every row except the first, so n results give n−1 dividers, each inset
            // 58 dp from the start.
            HorizontalDivider(Modifier.padding(start = 58.dp), color = pitwallDivider)
        }
        StandingRow(
            result = result,
            bestOverall = bestLap,
            gap = diferencaPara(winner, result),
            isFavorite = isFav(result.driver),
            onToggleFavorite = remember(onFavToggle, result) { { onFavToggle(result.driver) } },
        )
    }
}
