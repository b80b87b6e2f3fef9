/*
 * Sorts race sessions so active ones come before inactive ones; two sessions with equal activity
 * compare as equal.
 */
package com.elbevo.coach.intercom

import com.elbevo.coach.session.RaceSession

internal class ActiveFirstComparator : Comparator<RaceSession> {
    override fun compare(a: RaceSession, b: RaceSession): Int =
        compareValues(b.isActive, a.isActive)
}
