package com.elbevo.coach.presentation.selection

import com.elbevo.coach.data.remote.Participant

/**
 * Identity key for a pilot (used by the follow set): the transponder when it is not blank,
 * otherwise the name.
 */
fun Participant.followKey(): String = transponder.takeIf { it.isNotBlank() } ?: name
