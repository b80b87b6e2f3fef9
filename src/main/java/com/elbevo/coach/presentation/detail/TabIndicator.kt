/*
 * Draws a 3 dp RacingGreen selection bar under the tab at the index held in selectedTab, using the
 * positions the tab row passes in; reading the state during composition moves the bar when the
 * index changes.
 */
package com.elbevo.coach.presentation.detail

import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elbevo.coach.presentation.theme.RacingGreen

internal class TabIndicator(
    private val selectedTab: MutableIntState,
) : @Composable (List<TabPosition>) -> Unit {
    @Composable
    override fun invoke(tabPositions: List<TabPosition>) {
        // Draws nothing when the index is out of range, e.g. index 3 with three positions, so
        // tabPositions[3] is never read.
        if (selectedTab.intValue < tabPositions.size) {
            TabRowDefaults.Indicator(
                modifier = Modifier.tabIndicatorOffset(tabPositions[selectedTab.intValue]),
                height = 3.dp,
                color = RacingGreen,
            )
        }
    }
}
