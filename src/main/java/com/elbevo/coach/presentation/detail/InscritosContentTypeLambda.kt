package com.elbevo.coach.presentation.detail

import com.elbevo.coach.data.remote.Participant

// Тип контента не задаётся: всегда null.
internal class InscritosContentTypeLambda(
    private val items: List<Participant>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // The read only checks bounds: an out-of-range i throws even though the result is always
        // null.
        items[i]
        return null
    }
}
