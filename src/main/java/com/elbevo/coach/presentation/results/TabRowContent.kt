/*
 * Builds one Tab per title and marks the tab whose index matches the shared state. Clicking a tab
 * writes its index into that state. The colors switch between racing green and dim gray by
 * selection, and TabLabel draws each label from the same state.
 */
package com.elbevo.coach.presentation.results

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import com.elbevo.coach.presentation.theme.pitwallDimGray
import com.elbevo.coach.presentation.theme.racingGreen

@Composable
internal fun TabRowContent(tabs: List<String>, selectedTab: MutableIntState) {
    tabs.forEachIndexed { index, title ->
        val isSelected = selectedTab.intValue == index
        // Remembered per index, so each tab keeps one lambda that sets the selection to its own
        // index.
        val selectIndex = remember(index) { { selectedTab.intValue = index } }
        Tab(
            selected = isSelected,
            onClick = selectIndex,
            text = { TabLabel(index, title, selectedTab) },
            selectedContentColor = racingGreen,
            unselectedContentColor = pitwallDimGray,
        )
    }
}
