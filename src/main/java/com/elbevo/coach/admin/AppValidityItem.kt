package com.elbevo.coach.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue

/** Card de validade do app. */
internal class AppValidityItem(
    private val viewModel: AdminViewModel,
    private val state: State<AdminUiState>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading through the delegate makes the card update when the validity date or loading
        // flag changes.
        val state by state
        // onValueChange forwards straight to the view model, and the card sees the result only through
        // later state.
        AppValidityCard(
            value         = state.validUntil,
            message       = state.validityMessage,
            enabled       = state.isLoading,
            onValueChange = viewModel::setAppValidUntil,
        )
    }
}
