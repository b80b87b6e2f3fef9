/*
 * Lazy-list item for the pilot search field, and each edit is passed to the view model.
 */
package com.elbevo.coach.presentation.selection

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class PilotSearchItem(private val viewModel: PilotSelectionViewModel,
    private val pilotSearchQuery: State<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading value here recomposes the field whenever the query state changes.
        PilotSearchField(pilotSearchQuery.value) { viewModel.setPilotSearchQuery(it) }
    }
}
