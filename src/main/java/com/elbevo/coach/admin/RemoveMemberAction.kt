package com.elbevo.coach.admin

/** Remove o membro [userId] do [team] via [viewModel]. */
internal class RemoveMemberAction(
    private val viewModel: AdminViewModel,
    private val team: TeamSessionSummary,
) : ((String) -> Unit) {
    /**
     * The session id is fixed at construction; only the user id varies per call.
     */
    override fun invoke(userId: String) {
        viewModel.removeMemberFromTeam(team.sessionId, userId)
    }
}
