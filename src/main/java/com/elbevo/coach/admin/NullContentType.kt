/*
 * Ignores its argument and always returns null, whatever value it receives.
 */
package com.elbevo.coach.admin

internal object NullContentType: Function1<Any?, Nothing?> {
  override operator fun invoke(v: Any?): Nothing? {
    return null
  }
}
