/*
 * Zero-argument callback that calls unbanUser with the captured user's id.
 */
package com.elbevo.coach.admin

internal class UnbanUserAction(
  private val viewModel: AdminViewModel,
  private val user: UserActivitySummary,
) : () -> Unit {
  override operator fun invoke() {
    viewModel.unbanUser(user.userId)
  }
}
