package com.elbevo.coach.presentation.organizers

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.elbevo.coach.data.remote.OrganizerDetail
import com.elbevo.coach.i18n.t

/**
 * Lazy-list item that wraps the organizer info rows in a card titled by the translated info key.
 */
internal class OrganizerInfoItem(
    private val detail: OrganizerDetail
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        DetailCard(
            title = t("organizadores.info"),
            // Called through its own invoke: handed over as a lambda, the class has no compiled
            // composable bridge and fails with AbstractMethodError.
            content = { OrganizerDetailRowsContent(detail)(this) }
        )
    }
}
