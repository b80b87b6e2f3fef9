/*
 * Zero-argument callback that calls grantSubscription with 30 for the captured user's id.
 */
package com.elbevo.coach.admin

internal class GrantSubscriptionAction(
  private val viewModel: AdminViewModel,
  private val user: UserActivitySummary,
) : () -> Unit {
  override operator fun invoke() {
    viewModel.grantSubscription(user.userId, 30)
  }
}
