/*
 * Events grouped into three timing lists.
 */
package com.elbevo.coach.data.remote.everlaps

/** Current, next and previous events. */
data class HomeEvents(
    val current: List<EverlapsEvent>,
    val next: List<EverlapsEvent>,
    val previous: List<EverlapsEvent>,
) {
    /**
     * Rebuilt on each read: current, next, previous, duplicates kept.
     */
    val all: List<EverlapsEvent> get() = current + next + previous
}
