/*
 * Turns a list index into the key of the country at that index, using the supplied non-null key
 * function.
 */
package com.elbevo.coach.presentation.events

import com.elbevo.coach.data.remote.CountryOption

internal class KeyAtIndex(private val key: (Any?) -> Any, private val items: List<CountryOption>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
