/*
 * Lazy-list item with a full-width text button that asks the view model to browse classes, shown
 * only when not picking for a team.
 */
package com.elbevo.coach.presentation.selection

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.elbevo.coach.i18n.t

internal class PilotSelectionBrowseClassesItem(
    private val pickingForTeam: Boolean,
    private val viewModel: PilotSelectionViewModel
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // When pickingForTeam is true the item emits nothing, so the row stays empty.
        if (!pickingForTeam) {
            TextButton(
                onClick = { viewModel.browseClasses() },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(t("selecao.ver_todas_categorias"))
            }
        }
    }
}
