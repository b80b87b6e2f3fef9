package com.elbevo.coach.presentation.selection

/**
 * Gives null for every item, whatever is passed in.
 */
internal object PilotItemsNullKey : Function1<Any?, Void?> {
    override fun invoke(p1: Any?): Void? = null
}
