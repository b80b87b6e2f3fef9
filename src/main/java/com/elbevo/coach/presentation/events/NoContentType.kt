/*
 * Supplies a content type of null for every item.
 */
package com.elbevo.coach.presentation.events

internal object NoContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
