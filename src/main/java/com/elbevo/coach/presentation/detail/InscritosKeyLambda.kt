/*
 * Turns an (index, participant) key function into an index-only one by looking the participant up
 * in items.
 */
package com.elbevo.coach.presentation.detail

import com.elbevo.coach.data.remote.Participant

internal class InscritosKeyLambda(
    private val items: List<Participant>,
    private val key: (Int, Participant) -> Any,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
