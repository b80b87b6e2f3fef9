/*
 * Fills OrganizerInfoItem's card with five labelled rows (name, organization, location, track type
 * and events), each label fetched through t.
 */
package com.elbevo.coach.presentation.organizers

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.elbevo.coach.data.remote.OrganizerDetail
import com.elbevo.coach.i18n.t

internal class OrganizerDetailRowsContent(
    private val detail: OrganizerDetail
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Rows appear in call order, so reordering these calls reorders the card.
        DetailRow(t("organizadores.campo_nome"), detail.name)
        DetailRow(t("organizadores.campo_organizacao"), detail.organization)
        DetailRow(t("organizadores.campo_localizacao"), detail.location)
        DetailRow(t("organizadores.campo_pista"), detail.trackType)
        DetailRow(t("organizadores.campo_eventos_elbevo"), detail.elbeVoEvents)
    }
}
