package com.elbevo.coach.presentation.selection

internal object PilotItemsNullKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Nothing? {
        // Returning null makes the lazy list key pilot rows by position.
        return null
    }
}
