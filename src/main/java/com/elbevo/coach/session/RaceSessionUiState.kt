/*
 * Holds the race session screen's state as one immutable value whose derived properties are
 * recomputed from the stored lists and ids on each read. The chosen session feeds the fallback
 * role, and that role decides whether alert editing is allowed.
 */
package com.elbevo.coach.session

import com.elbevo.coach.data.repository.PassStatusResponse

data class RaceSessionUiState(
    val loading: Boolean = false,
    val sessions: List<RaceSession> = emptyList(),
    val selectedId: String? = null,
    val message: String? = null,
    val inviteMessage: String? = null,
    val inviteAccepted: Boolean = false,
    val invite: InviteResponse? = null,
    val members: List<RaceSessionMember> = emptyList(),
    val links: List<SessionLink> = emptyList(),
    val teamAlertConfig: TeamAlertConfig = TeamAlertConfig(),
    val configVersion: Int = 1,
    val currentUserId: String? = null,
    val activeTeamId: String? = null,
    val passStatus: PassStatusResponse? = null,
    val passPaymentsOff: Boolean = false,
    val unlimited: Boolean = false
) {
    /**
     * A null passStatus gives no access unless unlimited is set.
     */
    val hasTeamAccess: Boolean get() = unlimited || passStatus?.active == true
    // Explicit selection first, then the active team's session, then the first session.
    val selected: RaceSession? get() = sessions.firstOrNull { it.id == selectedId } ?: sessions.firstOrNull { it.id == activeTeamId } ?: sessions.firstOrNull()
    val activeSessions: List<RaceSession> get() = sessions.filter { it.isActive }
    val currentMember: RaceSessionMember? get() = members.firstOrNull { it.userId == currentUserId }
    /**
     * With no matching member, the selected session's owner counts as PILOT and anyone else as
     * COACH; two null ids also match, giving PILOT.
     */
    val currentUserRole: RaceSessionRole get() = currentMember?.role ?: if (selected?.ownerUserId == currentUserId) RaceSessionRole.PILOT else RaceSessionRole.COACH
    /**
     * Only AUDIENCE is refused, so either fallback role may edit.
     */
    val canEditAlertConfig: Boolean get() = currentUserRole != RaceSessionRole.AUDIENCE
}
