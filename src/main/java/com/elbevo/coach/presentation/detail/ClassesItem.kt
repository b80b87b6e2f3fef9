/*
 * Puts the class list into a lazy list. The block title shows the number of classes.
 */
package com.elbevo.coach.presentation.detail

import androidx.compose.foundation.lazy.LazyListScope

import com.elbevo.coach.data.remote.RaceClass

/** Блок «Classes» со списком классов события; выбранный класс выделен. */
internal fun LazyListScope.ClassesItem(
    classes: List<RaceClass>,
    classeEscolhida: RaceClass?,
    onClasse: (RaceClass) -> Unit,
) {
    // All the class rows sit in a single item, so they are composed together rather than one lazy
    // item per class.
    item {
        Bloco("Classes · ${classes.size}") {
            ClassesBlocoContent(
                classes = classes,
                classeEscolhida = classeEscolhida,
                onClasse = onClasse,
            )
        }
    }
}
