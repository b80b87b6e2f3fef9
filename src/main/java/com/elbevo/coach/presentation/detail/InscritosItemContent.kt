/*
 * Renders the participant at index i as one row, with a divider above every row except the first.
 * The follow state is read from eSeguido on every composition.
 */
package com.elbevo.coach.presentation.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.elbevo.coach.data.remote.Participant
import com.elbevo.coach.presentation.theme.pitwallDivider

internal class InscritosItemContent(
    private val items: List<Participant>,
    private val eSeguido: (Participant) -> Boolean,
    private val onSeguir: (Participant) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(i: Int) {
        val card = items[i]
        if (i > 0) HorizontalDivider(color = pitwallDivider)
        // remember keyed on onSeguir and card reuses the same action while both stay unchanged,
        // giving the row a stable callback.
        LinhaDoInscrito(
            inscrito = card,
            seguido = eSeguido(card),
            onSeguir = remember(onSeguir, card) { InscritoSeguirAction(onSeguir, card) },
        )
    }
}
