package com.elbevo.coach.admin

/** Altera o papel de [userId] no [team] para [role] via [viewModel]. */
internal class ChangeMemberRoleAction(
    private val viewModel: AdminViewModel,
    private val team: TeamSessionSummary,
) : ((String, String) -> Unit) {
    /**
     * The role is forwarded as a raw string, with no check at this point.
     */
    override fun invoke(userId: String, role: String) {
        viewModel.changeMemberRole(team.sessionId, userId, role)
    }
}
