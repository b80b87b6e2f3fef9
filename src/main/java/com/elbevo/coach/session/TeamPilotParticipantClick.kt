/*
 * Binds one participant to the pilot selection callback; invoking it passes that participant.
 */
package com.elbevo.coach.session

internal class TeamPilotParticipantClick(
    private val onSelectPilot: (ClassParticipant) -> Unit,
    private val picked: ClassParticipant
) : () -> Unit {
    override fun invoke() = onSelectPilot(picked)
}
