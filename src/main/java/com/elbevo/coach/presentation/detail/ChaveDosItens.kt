/*
 * Maps an index to a key by applying the key function to that list item; an out-of-range index
 * throws.
 */
package com.elbevo.coach.presentation.detail

class ChaveDosItens(private val key: (Any?) -> Any, private val items: List<Any?>) : Function1<Int, Any> {
	override fun invoke(index: Int): Any = key(items[index])
}
