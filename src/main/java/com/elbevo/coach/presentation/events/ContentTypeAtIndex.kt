/*
 * Adapts a per-item content-type function into a lookup by index over the country list.
 */
package com.elbevo.coach.presentation.events

import com.elbevo.coach.data.remote.CountryOption

internal class ContentTypeAtIndex(private val contentType: (Any?) -> Any?, private val items: List<CountryOption>) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
