/*
 * Immutable UI state; defaults mean not loading, no entitlements, no error.
 */
package com.elbevo.coach.presentation.settings

import com.elbevo.coach.account.Entitlements

data class AccountUiState(
    val loading: Boolean = false,
    val entitlements: Entitlements? = null,
    val error: String? = null,
)
