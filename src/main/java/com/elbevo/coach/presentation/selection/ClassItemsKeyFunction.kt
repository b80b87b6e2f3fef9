/*
 * Maps a list index to its item's key, and the index must be within items.
 */
package com.elbevo.coach.presentation.selection

private class ClassItemsKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: kotlin.collections.List<Any?>
) : (Int) -> Any? {
    override fun invoke(it: Int) = key(items.get(it))
}
