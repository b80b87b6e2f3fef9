package com.elbevo.coach.data.remote.everlaps

/** Status values of an EverLaps race entry. */
object EverlapsStatus {
    /**
     * Int codes held in EverlapsStanding.finished, whose default 0 means AWAITING.
     */
    const val AWAITING = 0
    const val IN_PROGRESS = 1
    const val FINISHED = 2
    const val FINISH_LAP = 3
}
