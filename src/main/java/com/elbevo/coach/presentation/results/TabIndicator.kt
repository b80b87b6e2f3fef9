/*
 * Draws the selected-tab underline, 3 dp high in racing green, under the tab whose index the
 * shared state holds.
 */
package com.elbevo.coach.presentation.results

import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elbevo.coach.presentation.theme.racingGreen

@Composable
internal fun TabIndicator(tabPositions: List<TabPosition>, selectedTab: MutableIntState) {
    // Skips the indicator when the index is at or past the number of positions. For example, index
    // 3 with three tabs would otherwise throw on the list lookup.
    if (selectedTab.intValue < tabPositions.size) {
        TabRowDefaults.Indicator(
            with(TabRowDefaults) { Modifier.tabIndicatorOffset(tabPositions[selectedTab.intValue]) },
            height = 3.dp,
            color = racingGreen,
        )
    }
}
