/*
 * Supplies a content-type function that gives null for every item.
 */
package com.elbevo.coach.presentation.pitboard

private object PitBoardStandingsNullContentType : (Any) -> Nothing? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any): Nothing? = null
}
