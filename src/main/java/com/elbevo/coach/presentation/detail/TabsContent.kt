/*
 * Emits one Tab per title, using the list position as its index. Clicking a tab writes that index
 * into selectedTab. A TabIndicator given the same state object then moves its bar to match.
 */
package com.elbevo.coach.presentation.detail

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.elbevo.coach.presentation.theme.PitwallDimGray
import com.elbevo.coach.presentation.theme.RacingGreen

internal class TabsContent(
    private val tabs: List<String>,
    private val selectedTab: MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading selectedTab.intValue here makes each tab recompose when it changes; e.g.
        // clicking the second tab stores 1, making that label bold and RacingGreen while the
        // others turn Medium and PitwallDimGray.
        tabs.forEachIndexed { index, title ->
            Tab(
                selected = selectedTab.intValue == index,
                onClick = { selectedTab.intValue = index },
                text = {
                    Text(
                        text = title,
                        fontSize = 13.sp,
                        fontWeight = if (selectedTab.intValue == index) FontWeight.Bold else FontWeight.Medium,
                        letterSpacing = 1.sp,
                    )
                },
                selectedContentColor = RacingGreen,
                unselectedContentColor = PitwallDimGray,
            )
        }
    }
}
