/*
 * Maps a list index to the key that the key lambda gives the item at that index.
 */
package com.elbevo.coach.admin

class AdminDashboardItemKeyFunction(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
