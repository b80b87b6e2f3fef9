/*
 * Maps a list index to its item's content type, and the index must be within items.
 */
package com.elbevo.coach.presentation.selection

internal class ClassItemsContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: kotlin.collections.List<Any?>
) : (Int) -> Any? {
    override fun invoke(it: Int) = contentType(items.get(it))
}
