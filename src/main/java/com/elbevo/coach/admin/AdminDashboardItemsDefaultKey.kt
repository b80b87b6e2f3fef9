/*
 * Key lambda that returns null for every item, whatever it is passed.
 */
package com.elbevo.coach.admin

object AdminDashboardItemsDefaultKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
