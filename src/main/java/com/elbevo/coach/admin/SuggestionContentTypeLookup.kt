/*
 * Maps a list index to the result of contentType for the item at that index.
 */
package com.elbevo.coach.admin

internal class SuggestionContentTypeLookup(
  private val contentType: ((Any?) -> Any?),
  private val items: kotlin.collections.List<Any>,
): Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? {
    // An index outside items throws IndexOutOfBoundsException.
    return contentType(items[index])
  }
}
