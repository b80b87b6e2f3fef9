/*
 * Draws one lazy-list row for a race class and gives it a click that selects that class in the
 * view model.
 */
package com.elbevo.coach.presentation.selection

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elbevo.coach.data.remote.RaceClass

internal class ClassItemsContent(
    private val items: List<RaceClass>,
    private val viewModel: PilotSelectionViewModel
) {
    @Composable
    operator fun LazyItemScope.invoke(
        index: Int
    ) {
        // The index must be within items.
        val rc = items[index]
        ClassCard(rc) { viewModel.selectClass(rc) }
    }
}
