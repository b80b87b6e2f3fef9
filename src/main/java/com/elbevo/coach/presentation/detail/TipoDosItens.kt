/*
 * Maps an index to a content type by applying contentType to that list item.
 */
package com.elbevo.coach.presentation.detail

class TipoDosItens(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
	override fun invoke(index: Int): Any? = contentType(items[index])
}
