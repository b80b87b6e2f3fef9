/*
 * Pairs a Participant with a RaceClass as one value, compared field by field.
 */
package com.elbevo.coach.session

import com.elbevo.coach.data.remote.Participant
import com.elbevo.coach.data.remote.RaceClass

data class ClassParticipant(
    val raceClass: RaceClass,
    val participant: Participant
)
