package com.elbevo.coach.presentation.detail

import com.elbevo.coach.data.remote.Participant

// Отслеживаемые участники идут первыми.
internal class InscritosSeguidoComparator(
    private val eSeguido: (Participant) -> Boolean,
) : Comparator<Participant> {
    override fun compare(a: Participant, b: Participant): Int {
        val sa = eSeguido(a)
        val sb = eSeguido(b)
        // The arguments are swapped, and true sorts above false. Example: a is followed and b is
        // not, so compareValues(false, true) is negative and a goes first. Equal states return 0.
        return compareValues(sb, sa)
    }
}
