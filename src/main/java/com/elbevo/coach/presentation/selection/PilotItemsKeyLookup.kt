/*
 * Looks up the key of the item at a given index.
 */
package com.elbevo.coach.presentation.selection

internal class PilotItemsKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
