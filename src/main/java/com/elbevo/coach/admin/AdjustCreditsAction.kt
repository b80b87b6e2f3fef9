/*
 * Zero-argument callback that calls adjustCredits with 10 for the captured user's id.
 */
package com.elbevo.coach.admin

internal class AdjustCreditsAction(
  private val viewModel: AdminViewModel,
  private val user: UserActivitySummary,
) : () -> Unit {
  override operator fun invoke() {
    viewModel.adjustCredits(user.userId, 10)
  }
}
