/*
 * Orders participants by name, falling back to identity when the name is blank.
 */
package com.elbevo.coach.intercom

class SnapshotParticipantOrder : Comparator<Participant> {
    override fun compare(a: Participant, b: Participant): Int =
        compareValues(a.name.ifBlank { a.identity }, b.name.ifBlank { b.identity })
}
