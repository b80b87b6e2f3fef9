/*
 * Callback that writes its captured user into the shared MutableState, so any composable reading
 * that state recomposes and sees this user.
 */
package com.elbevo.coach.admin

import androidx.compose.runtime.MutableState

internal class ShowBanDialogAction(
  private val user: UserActivitySummary,
  private val showBanDialogForUser: MutableState<UserActivitySummary?>,
) : () -> Unit {
  override operator fun invoke() {
    showBanDialogForUser.value = user
  }
}
