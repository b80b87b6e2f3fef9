/*
 * Returns null for every item, whatever argument it receives.
 */
package com.elbevo.coach.presentation.selection

internal object PilotItemsNullKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
