/*
 * Snapshot the login screen renders; defaults mean idle, unauthenticated, no error.
 */
package com.elbevo.coach.auth

data class LoginUiState(
    val submitting: Boolean = false,
    val authenticated: Boolean = false,
    val error: String? = null
)
